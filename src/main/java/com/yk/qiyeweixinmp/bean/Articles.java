/*
 * Request body for the textcard send endpoint, carrying the title, description and recipient.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

/**
 * 文本卡片消息
 */
@Data
public class Articles {
    private String title = "";
    private String description = "";
    private String touser = "";
}
