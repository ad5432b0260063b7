/*
 * Encrypts text with DES in ECB mode with PKCS5 padding under a fixed built-in key, and returns
 * the cipher bytes as uppercase hex.
 */
package com.yk.qiyeweixinmp.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 加密，密文以十六进制表示，可直接放入 url 参数
 */
public class DESUtil {

    private static final String KEY = "yk@qywx!";

    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8))));
            StringBuilder hex = new StringBuilder();
            // Padding rounds up to whole 8-byte blocks: a 5-byte input such as zhang gives 8
            // bytes, which is 16 hex digits; an input of exactly 8 bytes gives 16 bytes, which is
            // 32 digits.
            for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Checked crypto errors become unchecked; a null text fails at getBytes inside the try
            // and is wrapped the same way.
            throw new IllegalStateException("加密失败", e);
        }
    }
}
