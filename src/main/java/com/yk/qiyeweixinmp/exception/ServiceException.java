/*
 * Unchecked business error whose message becomes the text shown to the caller.
 */
package com.yk.qiyeweixinmp.exception;

/**
 * 业务异常，由 GlobalExceptionHandler 返回其提示信息
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
