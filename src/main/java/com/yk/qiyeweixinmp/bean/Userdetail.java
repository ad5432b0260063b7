/*
 * User detail reply; every field, errcode included, stays null unless the reply fills it.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

/**
 * 访问用户敏感信息；未授权时无 mobile
 */
@Data
public class Userdetail {
    private Integer errcode;
    private String errmsg;
    private String userid;
    private String mobile;
    private String avatar;
}
