/*
 * Stand-in for WeCom's callback crypto library (not served by any registry), written from the
 * callback protocol: it checks the SHA-1 signature and decrypts the AES-256-CBC payload of a
 * URL check (VerifyURL) or of a pushed message (DecryptMsg).
 */
package com.qq.weixin.mp.aes;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

public class WXBizMsgCrypt {

    private final String token;
    private final byte[] aesKey;
    private final String receiveId;

    public WXBizMsgCrypt(String token, String encodingAesKey, String receiveId) throws AesException {
        // A null key gives an AesException here, while the real constructor calls length() on it
        // directly and so throws NullPointerException.
        if (encodingAesKey == null || encodingAesKey.length() != 43) {
            throw new AesException(AesException.ILLEGAL_AES_KEY, "EncodingAESKey must have 43 characters");
        }
        this.token = token;
        this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
        this.receiveId = receiveId;
    }

    /** Checks the signature of a URL check and returns the decrypted echostr. */
    public String VerifyURL(String msgSignature, String timestamp, String nonce, String echoStr) throws AesException {
        checkSignature(msgSignature, timestamp, nonce, echoStr);
        return decrypt(echoStr);
    }

    /** Checks the signature of a pushed message and returns its decrypted XML. */
    public String DecryptMsg(String msgSignature, String timestamp, String nonce, String postData) throws AesException {
        String encrypt;
        try {
            encrypt = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(postData.getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagName("Encrypt").item(0).getTextContent();
        } catch (Exception e) {
            throw new AesException(AesException.PARSE_XML_ERROR, "no Encrypt element: " + e.getMessage());
        }
        checkSignature(msgSignature, timestamp, nonce, encrypt);
        return decrypt(encrypt);
    }

    private void checkSignature(String msgSignature, String timestamp, String nonce, String encrypt) throws AesException {
        String[] parts = {token, timestamp, nonce, encrypt};
        Arrays.sort(parts);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            if (hex.toString().equals(msgSignature)) {
                return;
            }
        } catch (Exception e) {
            // A failure to compute the SHA-1 digest gets the signature-mismatch code here, where
            // the real library reports ComputeSignatureError (-40003).
            throw new AesException(AesException.VALIDATE_SIGNATURE_ERROR, e.getMessage());
        }
        throw new AesException(AesException.VALIDATE_SIGNATURE_ERROR, "signature mismatch");
    }

    private String decrypt(String text) throws AesException {
        byte[] plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(aesKey, 0, 16)));
            plain = cipher.doFinal(Base64.getDecoder().decode(text));
            int pad = plain[plain.length - 1];
            if (pad < 1 || pad > 32) {
                pad = 0;
            }
            plain = Arrays.copyOf(plain, plain.length - pad);
        } catch (Exception e) {
            throw new AesException(AesException.DECRYPT_AES_ERROR, e.getMessage());
        }
        int length = ByteBuffer.wrap(plain, 16, 4).getInt();
        if (length < 0 || 20 + length > plain.length) {
            // The real library reports a malformed length as IllegalBuffer (-40008), not as an AES
            // decryption error.
            throw new AesException(AesException.DECRYPT_AES_ERROR, "bad message length");
        }
        String fromId = new String(plain, 20 + length, plain.length - 20 - length, StandardCharsets.UTF_8);
        if (!fromId.equals(receiveId)) {
            throw new AesException(AesException.VALIDATE_CORPID_ERROR, "receiveId mismatch");
        }
        return new String(plain, 20, length, StandardCharsets.UTF_8);
    }
}
