/*
 * Stand-in for WeCom's callbacks (JDK only, not WeCom): encrypts and signs as WeCom does, then
 *   java stubs/Callback.java check <url> <token> <encodingAESKey> <corpid>
 *       sends the GET URL check and tells whether the answer is the echo it encrypted;
 *   java stubs/Callback.java event <url> <token> <encodingAESKey> <corpid> Key=Value...
 *       POSTs an event XML (MsgType event, text values in CDATA) with the given fields.
 */

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Callback {

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: check|event <url> <token> <encodingAESKey> <corpid> [Key=Value...]");
            System.exit(2);
        }
        String url = args[1], token = args[2], key = args[3], corpid = args[4];
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = String.valueOf(new SecureRandom().nextInt(1_000_000_000));
        HttpClient http = HttpClient.newHttpClient();
        String sep = url.contains("?") ? "&" : "?";
        if (args[0].equals("check")) {
            String echo = "echo-" + nonce;
            String encrypted = encrypt(key, corpid, echo);
            String query = "msg_signature=" + sign(token, timestamp, nonce, encrypted) + "&timestamp=" + timestamp
                    + "&nonce=" + nonce + "&echostr=" + URLEncoder.encode(encrypted, StandardCharsets.UTF_8);
            HttpResponse<String> answer = http.send(HttpRequest.newBuilder(URI.create(url + sep + query)).build(),
                    HttpResponse.BodyHandlers.ofString());
            System.out.println(answer.statusCode() + " " + answer.body());
            System.out.println(echo.equals(answer.body()) ? "URL check passed" : "URL check failed: expected " + echo);
            System.exit(echo.equals(answer.body()) ? 0 : 1);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("ToUserName", corpid);
        fields.put("FromUserName", "sys");
        fields.put("CreateTime", timestamp);
        fields.put("MsgType", "event");
        for (int i = 5; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            fields.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        StringBuilder xml = new StringBuilder("<xml>");
        fields.forEach((k, v) -> xml.append('<').append(k).append('>')
                .append(k.equals("CreateTime") ? v : "<![CDATA[" + v + "]]>").append("</").append(k).append('>'));
        String plain = xml.append("</xml>").toString();
        String encrypted = encrypt(key, corpid, plain);
        String post = "<xml><ToUserName><![CDATA[" + corpid + "]]></ToUserName><Encrypt><![CDATA[" + encrypted
                + "]]></Encrypt><AgentID><![CDATA[]]></AgentID></xml>";
        String query = "msg_signature=" + sign(token, timestamp, nonce, encrypted) + "&timestamp=" + timestamp + "&nonce=" + nonce;
        System.out.println("event: " + plain);
        HttpResponse<String> answer = http.send(HttpRequest.newBuilder(URI.create(url + sep + query))
                .header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(post)).build(),
                HttpResponse.BodyHandlers.ofString());
        System.out.println(answer.statusCode() + " " + answer.body());
        System.exit(answer.statusCode() == 200 ? 0 : 1);
    }

    /** 16 random bytes, the 4-byte length, the text and the corp id, PKCS#7-padded to 32 bytes, AES-256-CBC, base64. */
    static String encrypt(String encodingAesKey, String corpid, String text) throws Exception {
        byte[] key = Base64.getDecoder().decode(encodingAesKey + "=");
        byte[] msg = text.getBytes(StandardCharsets.UTF_8);
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(random);
        plain.write(ByteBuffer.allocate(4).putInt(msg.length).array());
        plain.write(msg);
        plain.write(corpid.getBytes(StandardCharsets.UTF_8));
        int pad = 32 - plain.size() % 32;
        for (int i = 0; i < pad; i++) {
            plain.write(pad);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(key, 16)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.toByteArray()));
    }

    /** SHA-1 hex of token, timestamp, nonce and the encrypted text, sorted and joined. */
    static String sign(String... parts) throws Exception {
        String[] sorted = parts.clone();
        Arrays.sort(sorted);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(String.join("", sorted).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
