/*
 * One corporate tag; order stays null unless the source sets it.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

/**
 * 标签
 */
@Data
public class TagBean {
    private String id = "";
    private String name = "";
    private Integer order;
}
