/*
 * One key-value row of a template card, built by a keyname-then-value constructor.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 卡片的二级标题和内容
 */
@Data
@AllArgsConstructor
public class HorizontalContentList {
    private String keyname;
    private String value;
}
