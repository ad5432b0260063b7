/*
 * Wraps a single msgid string, empty by default.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class MsgidBean {
    private String msgid = "";
}
