/*
 * Backend reply: data is untyped, and errMsg explains a stat other than OK.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

/**
 * 业务后台的返回结果，成功时 stat 为 OK
 */
@Data
public class ServerResponseBean {
    private String stat = "";
    private String errMsg = "";
    private Object data;
}
