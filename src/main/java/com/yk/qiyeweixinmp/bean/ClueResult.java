/*
 * Reply to a pushed lead whose defaults already report success with errcode 0.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

/**
 * 线索接收结果
 */
@Data
public class ClueResult {
    private Integer errcode = 0;
    private String errmsg = "成功";
}
