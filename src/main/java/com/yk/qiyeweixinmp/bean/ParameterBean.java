/*
 * Carries caller query filters with Lombok accessors; fields stay null unless set, except ts_id,
 * parse_back and paging, which starts at index 0 with 10 rows per page.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

/**
 * 传递过来的查询条件
 */
@Data
public class ParameterBean {

    private String user_id;

    // 显示权限
    private String show_all;

    // 单据类型
    private String ts_id = "DF_TS";

    // 日期范围
    private String date_sel;

    // 搜索关键字
    private String search_key;

    // 搜索类型
    private String search_type;

    // 开始索引
    private Integer star_inde = 0;

    // 每页数量
    private Integer page_size = 10;

    // 分店id
    private String est_id;

    // 付款方式
    private String pay_type;

    private String parse_back = "";
}
