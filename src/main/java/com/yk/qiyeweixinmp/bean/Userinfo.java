/*
 * Identity reply for an OAuth code; UserId is read from the capitalised JSON key, and user_ticket
 * feeds the follow-up detail request.
 */
package com.yk.qiyeweixinmp.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 访问用户身份；失败时无 UserId
 */
@Data
public class Userinfo {
    @JsonProperty("UserId")
    private String UserId;
    private Integer errcode;
    private String errmsg;
    private String user_ticket;
}
