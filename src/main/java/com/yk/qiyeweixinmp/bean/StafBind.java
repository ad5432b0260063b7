/*
 * Staff binding request that links user_id to a phone and an avatar.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

/**
 * 员工绑定
 */
@Data
public class StafBind {
    private String user_id = "";
    private String phon = "";
    // 头像
    private String img = "";
}
