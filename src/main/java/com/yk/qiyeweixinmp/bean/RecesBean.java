/*
 * One payment collection plan entry, with id, cost and date all kept as strings.
 */
package com.yk.qiyeweixinmp.bean;

import java.io.Serializable;

import lombok.Data;

/**
 * 回款计划
 */
@Data
public class RecesBean implements Serializable {
    private String id = "";
    private String cost = "";
    private String date = "";
}
