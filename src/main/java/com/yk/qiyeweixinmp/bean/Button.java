/*
 * Nested as the button field of UpdateTemplateCard; replace_name defaults to empty.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class Button {
    // 按钮替换文案
    private String replace_name = "";
}
