/*
 * Template card body with card_type defaulting to button_interaction; the title, row and button
 * fields stay null until set.
 */
package com.yk.qiyeweixinmp.bean;

import java.util.List;

import lombok.Data;

/**
 * 模板卡片
 */
@Data
public class TemplateCard {
    private String card_type = "button_interaction";
    private MainTitle main_title;
    private List<HorizontalContentList> horizontal_content_list;
    private String task_id = "";
    private List<ButtonList> button_list;
}
