/*
 * Edit request for one tag or tag group, addressed by id.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

/**
 * 编辑标签或标签组
 */
@Data
public class EditTag {
    private String id = "";
    private String name = "";
    private Integer order;
}
