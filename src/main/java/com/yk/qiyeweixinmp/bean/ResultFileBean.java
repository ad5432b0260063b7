/*
 * Backend upload reply, with the saved attachments under data.items.
 */
package com.yk.qiyeweixinmp.bean;

import java.util.List;

import lombok.Data;

/**
 * 后台文件上传结果
 */
@Data
public class ResultFileBean {
    private FileData data;

    @Data
    public static class FileData {
        private List<AttaBean> items;
    }
}
