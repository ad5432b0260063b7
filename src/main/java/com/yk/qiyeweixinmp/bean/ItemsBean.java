/*
 * Holds one receipt-record line as string fields with Lombok accessors; ids, cont and this_cost
 * default to "0", most other texts to empty, and date stays null until set.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

/**
 * 收款记录明细
 */
@Data
public class ItemsBean {

    // 单据id
    private String bb_id = "0";

    // 备注
    private String mark = "";

    private String cost = "";

    // 收款/付款方式ID
    private String ft_id = "";

    // 对应单号
    private String bb_code = "";

    private String id = "0";

    // 摘要
    private String cont = "0";

    // 日期
    private String date;

    // 应收金额
    private String tota_cost = "";

    // 未收金额
    private String rema_cost = "";

    // 本次收款
    private String this_cost = "0";

    // 单据编号
    private String code = "";
}
