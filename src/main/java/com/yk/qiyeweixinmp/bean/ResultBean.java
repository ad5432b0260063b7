/*
 * Shared reply shape for WeCom and backend calls; errcode stays null when the reply omits it, so
 * test it for null before comparing with 0.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

/**
 * 企业微信及后台的返回结果
 */
@Data
public class ResultBean {
    private Integer errcode;
    private String errmsg = "";
    private String msgid = "";
    // 模板卡片更新用
    private String response_code = "";
    private IdBean data;
    /**
     * Contact and follower parts are kept as untyped JSON rather than mapped classes.
     */
    private Object external_contact;
    private Object follow_user;

    @Data
    public static class IdBean {
        private String id = "";
    }
}
