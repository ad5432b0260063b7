/*
 * One card button, built through the all-args constructor in text, style, key order.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 卡片按钮，key 为回调的 EventKey
 */
@Data
@AllArgsConstructor
public class ButtonList {
    private String text;
    private Integer style;
    private String key;
}
