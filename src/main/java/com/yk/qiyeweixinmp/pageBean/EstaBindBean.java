/*
 * Holds three user ids plus name, estName and stafName for display, all empty by default.
 */
package com.yk.qiyeweixinmp.pageBean;

import lombok.Data;

/**
 * 申请关联共享人
 */
@Data
public class EstaBindBean {
    // 申请人
    private String fr_uid = "";
    // 外部联系人
    private String lm_uid = "";
    // 审核人
    private String to_uid = "";
    private String name = "";
    private String estName = "";
    private String stafName = "";
}
