/*
 * Turns exceptions thrown from controllers into Result bodies. Connection failures get code 500
 * with the configured server address appended. Null pointers and any other Exception get a generic
 * failure message. ServiceException returns its own message, because Spring picks the most
 * specific matching handler and so sends it to handle rather than to the Exception handler.
 */
package com.yk.qiyeweixinmp.exception;

import com.yk.qiyeweixinmp.result.Result;

import java.net.ConnectException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

@ControllerAdvice
@ResponseBody
public class GlobalExceptionHandler {

    /**
     * Appended to error messages; it is the literal 123 when qywx.ip is not set.
     */
    @Value("${qywx.ip:123}")
    private String serverIp;

    @ExceptionHandler(ConnectException.class)
    public Result error(ConnectException e) {
        e.printStackTrace();
        return Result.build(500, "连接服务器异常" + serverIp);
    }

    @ExceptionHandler(NullPointerException.class)
    public Result error(NullPointerException e) {
        e.printStackTrace();
        return Result.fail().message("空指针异常！");
    }

    @ExceptionHandler(Exception.class)
    public Result error(Exception e) {
        e.printStackTrace();
        return Result.fail().message("访问错误，请联系管理员" + serverIp);
    }

    @ExceptionHandler(ServiceException.class)
    public Result handle(ServiceException se) {
        se.printStackTrace();
        return Result.fail(se.getMessage());
    }
}
