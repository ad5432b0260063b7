/*
 * Message body for a button-interaction template card with msgtype preset to template_card;
 * agentid has no default and stays null until set.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

/**
 * 按钮交互型模板卡片消息
 */
@Data
public class ButtonInteraction {
    private String touser = "";
    private String msgtype = "template_card";
    private Integer agentid;
    private String approval_status = "";
    private TemplateCard template_card;
}
