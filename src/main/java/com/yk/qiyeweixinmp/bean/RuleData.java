/*
 * Person reference by id and name, used for owners and members.
 */
package com.yk.qiyeweixinmp.bean;

import java.io.Serializable;

import lombok.Data;

/**
 * 负责人、成员
 */
@Data
public class RuleData implements Serializable {
    private String id = "";
    private String name = "";
}
