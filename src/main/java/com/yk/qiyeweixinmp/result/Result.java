/*
 * Uniform reply built by static factories: code 200 means success and 201 failure.
 */
package com.yk.qiyeweixinmp.result;

import lombok.Data;

/**
 * 统一返回结果
 */
@Data
public class Result {

    // 状态码
    private Integer code;

    // 提示信息
    private String message;

    // 返回数据
    private Object data;

    /**
     * data stays null here; ok(Object) sets it afterwards.
     */
    public static Result build(Integer code, String message) {
        Result result = new Result();
        result.setCode(code);
        result.setMessage(message);
        return result;
    }

    public static Result ok() {
        return build(200, "成功");
    }

    public static Result ok(Object data) {
        Result result = ok();
        result.setData(data);
        return result;
    }

    public static Result fail() {
        return build(201, "失败");
    }

    public static Result fail(String message) {
        // Keeps code 201 and replaces the default failure text; message() returns this so calls
        // can chain.
        return fail().message(message);
    }

    public Result message(String message) {
        this.message = message;
        return this;
    }
}
