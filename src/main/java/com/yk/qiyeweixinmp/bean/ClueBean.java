/*
 * Lead pushed to the receive endpoints; every field defaults to an empty string.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

/**
 * 推送的线索
 */
@Data
public class ClueBean {
    // 联系人电话
    private String lm_phon = "";
    private String phon = "";
    // 线索来源id
    private String sour_id = "";
}
