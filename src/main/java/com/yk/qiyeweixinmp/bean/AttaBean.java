/*
 * One attachment entry as listed in a backend file upload result.
 */
package com.yk.qiyeweixinmp.bean;

import java.io.Serializable;

import lombok.Data;

/**
 * 附件
 */
@Data
public class AttaBean implements Serializable {
    private String id = "";
    private String type = "";
    private String url = "";
}
