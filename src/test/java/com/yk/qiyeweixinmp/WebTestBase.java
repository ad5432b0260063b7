/*
 * This is the shared fixture for the whole-context tests. Its static block creates conf and log
 * and copies application.yml before any Spring context starts, so the program reads the
 * repository's settings. The constants must agree with that file: corp id, secrets, tokens, keys
 * and backend URL. Before each test a new MockRestServiceServer is bound to the program's
 * RestTemplate bean, so every outbound call through that bean must be expected. The helpers build
 * WeCom token answers, signed-in sessions, keytool keystores, and encrypted, signed callbacks.
 */
package com.yk.qiyeweixinmp;

import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.client.RestTemplate;

/**
 * Whole-context tests run in target/run (surefire's working directory) with a copy of the repo's
 * application.yml; WeCom and the backend are answered by MockRestServiceServer.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public abstract class WebTestBase {
    static final String WX = "https://qyapi.weixin.qq.com/cgi-bin/";
    static final String BACKEND = "http://127.0.0.1:8086/workWx/";
    /**
     * expectToken turns each secret into the access token T- plus the secret, and tests match that
     * token in WeCom URLs.
     */
    static final String APP_SECRET = "local-app-secret";
    static final String CONTACT_SECRET = "local-contact-secret";
    static final String CORP = "wwlocaltestcorp";
    static final String APP_TOKEN = "appLocalToken";
    /**
     * The encoding AES key has 43 characters. Adding = makes 44 base64 characters with one pad,
     * which decodes to 32 bytes for AES-256.
     */
    static final String APP_KEY = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG";
    static final String CONTACT_TOKEN = "contactLocalToken";
    static final String CONTACT_KEY = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefg";

    static {
        // A failure here becomes an IllegalStateException, so the test class fails to initialise
        // instead of running without its files.
        try {
            Files.createDirectories(Path.of("conf"));
            Files.createDirectories(Path.of("log"));
            restoreConfig();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected RestTemplate restTemplate;
    protected MockRestServiceServer server;

    static void restoreConfig() throws Exception {
        // The source path, two levels above target/run, is the repository root, and
        // REPLACE_EXISTING overwrites any file a test rewrote.
        Files.copy(Path.of("../../application.yml"), Path.of("application.yml"), StandardCopyOption.REPLACE_EXISTING);
    }

    @BeforeEach
    void bindServer() {
        // Binding a new server before each test drops any expectations left over from the previous
        // test.
        server = MockRestServiceServer.bindTo(restTemplate).build();
    }

    /** WeCom's gettoken for a secret answers the token "T-" + secret. */
    void expectToken(String secret) {
        // The URL must match exactly, including the query order of corpid and then corpsecret.
        server.expect(requestTo(WX + "gettoken?corpid=" + CORP + "&corpsecret=" + secret))
                .andRespond(withSuccess("{\"access_token\":\"T-" + secret + "\"}", MediaType.APPLICATION_JSON));
    }

    /**
     * The userid attribute marks the session as a signed-in WeCom user.
     */
    static MockHttpSession user(String userid) {
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("userid", userid);
        return session;
    }

    /** Makes a PKCS12 store in ./conf with keytool. */
    static Path keystore(String name, String password, String... validity) throws Exception {
        Path file = Path.of("conf", name + ".pfx");
        // Deleting first means each call starts from a new store that holds only alias a.
        Files.deleteIfExists(file);
        String[] base = {Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keyalg", "RSA", "-alias", "a", "-dname", "CN=" + name, "-storetype", "PKCS12",
                "-keystore", file.toString(), "-storepass", password};
        // The extra keytool options are appended after the fixed ones, for example -startdate -3d
        // -validity 1.
        String[] cmd = Arrays.copyOf(base, base.length + validity.length);
        System.arraycopy(validity, 0, cmd, base.length, validity.length);
        // inheritIO shows keytool's output in the test log. A nonzero exit code stops the caller.
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        return file;
    }

    /** Encrypts as WeCom does; returns the base64 text and its signature for timestamp "1", nonce "n". */
    static String[] encrypt(String token, String key, String text) throws Exception {
        byte[] aes = Base64.getDecoder().decode(key + "=");
        byte[] msg = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Sixteen zero bytes stand where WeCom puts random bytes, so the same text always gives
        // the same ciphertext and signature.
        plain.write(new byte[16]);
        // ByteBuffer writes the message length as four big-endian bytes.
        plain.write(ByteBuffer.allocate(4).putInt(msg.length).array());
        plain.write(msg);
        plain.write(CORP.getBytes(StandardCharsets.UTF_8));
        // For echo-1 the plain text is 16 + 4 + 6 + 15 = 41 bytes. 41 % 32 = 9, so pad is 23 and
        // the total is 64. A size that is already a multiple of 32 gets a full 32-byte block, so
        // pad is never zero.
        int pad = 32 - plain.size() % 32;
        for (int i = 0; i < pad; i++) {
            plain.write(pad);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // The IV is the first 16 bytes of the key.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes, "AES"), new IvParameterSpec(Arrays.copyOf(aes, 16)));
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(plain.toByteArray()));
        // Token, timestamp 1, nonce n and the ciphertext are sorted as strings, joined, and hashed
        // with SHA-1 into lowercase hex. callback and the URL checks must send the same timestamp
        // and nonce.
        String[] parts = {token, "1", "n", encrypted};
        Arrays.sort(parts);
        StringBuilder sig = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8))) {
            sig.append(String.format("%02x", b));
        }
        return new String[]{encrypted, sig.toString()};
    }

    /** An event XML with CDATA values, as WeCom pushes it. */
    static String event(String... pairs) {
        StringBuilder xml = new StringBuilder("<xml><MsgType><![CDATA[event]]></MsgType>");
        for (int i = 0; i < pairs.length; i += 2) {
            // Names and values come in pairs. An odd count throws on the missing value, and values
            // are inserted into CDATA as they are.
            xml.append('<').append(pairs[i]).append("><![CDATA[").append(pairs[i + 1]).append("]]></").append(pairs[i]).append('>');
        }
        return xml.append("</xml>").toString();
    }

    ResultActions callback(String path, String token, String key, String xml) throws Exception {
        String[] enc = encrypt(token, key, xml);
        // The ciphertext goes in an Encrypt element. The query carries the signature for timestamp
        // 1 and nonce n, which is what encrypt signed.
        return mvc.perform(post(path).param("msg_signature", enc[1]).param("timestamp", "1").param("nonce", "n")
                .contentType(MediaType.TEXT_XML).content("<xml><Encrypt><![CDATA[" + enc[0] + "]]></Encrypt></xml>"));
    }
}
