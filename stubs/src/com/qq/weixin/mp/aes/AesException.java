/*
 * Stand-in for WeCom's callback crypto library (not served by any registry): the checked exception
 * that WXBizMsgCrypt throws, with a code telling which step failed.
 */
package com.qq.weixin.mp.aes;

/**
 * The real class also defines codes such as -40003 and -40008.
 */
public class AesException extends Exception {

    public static final int VALIDATE_SIGNATURE_ERROR = -40001;
    public static final int PARSE_XML_ERROR = -40002;
    public static final int ILLEGAL_AES_KEY = -40004;
    public static final int VALIDATE_CORPID_ERROR = -40005;
    public static final int DECRYPT_AES_ERROR = -40007;

    private final int code;

    public AesException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
