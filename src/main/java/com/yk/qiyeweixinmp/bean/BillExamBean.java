/*
 * Holds task_id, type, stat and user_id for a bill approval, all empty by default.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

/**
 * 单据审批
 */
@Data
public class BillExamBean {
    private String task_id = "";
    private String type = "";
    private String stat = "";
    private String user_id = "";
}
