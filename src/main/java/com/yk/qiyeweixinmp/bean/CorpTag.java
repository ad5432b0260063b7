/*
 * Tag group and its tags, sent to create corporate tags; order stays null unless given.
 */
package com.yk.qiyeweixinmp.bean;

import java.util.List;

import lombok.Data;

/**
 * 新增的标签组及标签
 */
@Data
public class CorpTag {
    private String group_id = "";
    private String group_name = "";
    private Integer order;
    private List<TagBean> tag;
}
