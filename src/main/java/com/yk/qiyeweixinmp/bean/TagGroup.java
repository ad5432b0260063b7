/*
 * Tag group with its tags, as returned by the tag list call.
 */
package com.yk.qiyeweixinmp.bean;

import java.util.List;

import lombok.Data;

/**
 * 标签组
 */
@Data
public class TagGroup {
    private String group_id = "";
    private String group_name = "";
    private List<TagBean> tag;
}
