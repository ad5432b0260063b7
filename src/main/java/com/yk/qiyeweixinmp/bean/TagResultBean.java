/*
 * Tag list reply holding the error code, the message and the groups with their tags.
 */
package com.yk.qiyeweixinmp.bean;

import java.util.List;

import lombok.Data;

/**
 * 标签列表结果
 */
@Data
public class TagResultBean {
    private Integer errcode;
    private String errmsg = "";
    private List<TagGroup> tag_group;
}
