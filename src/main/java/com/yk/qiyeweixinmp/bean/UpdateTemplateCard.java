/*
 * Card update body; MessageController overwrites agentid from configuration before sending.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

/**
 * 更新模板卡片按钮
 */
@Data
public class UpdateTemplateCard {
    private Integer agentid;
    private String response_code = "";
    private Button button;
}
