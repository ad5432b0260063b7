/*
 * Tag change record of type, grou_id, tag_id and name, all empty by default.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

/**
 * 标签变更
 */
@Data
public class LabeChan {
    private String type = "";
    private String grou_id = "";
    private String tag_id = "";
    private String name = "";
}
