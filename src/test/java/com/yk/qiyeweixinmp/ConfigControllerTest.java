/*
 * These tests exercise the /api/config endpoints, which manage the program's own configuration.
 * Sign-in takes two steps: a login call carrying the header token registers a random code for a
 * type, and loginVerify with that code stores it in the session as pass. Most other tests skip
 * this by building a session that already holds pass. saveConfig rewrites application.yml in the
 * working directory, so that test restores the copy afterwards. Certificate checks run against
 * keystores made by keytool, and a mocked construction of SslClient.
 */
package com.yk.qiyeweixinmp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.startsWith;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.tencentcloudapi.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.ssl.v20191205.SslClient;
import com.tencentcloudapi.ssl.v20191205.models.DescribeCertificateDetailResponse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class ConfigControllerTest extends WebTestBase {

    /**
     * A fresh session that already holds a pass attribute, used in place of the login flow.
     */
    private MockHttpSession signedIn() {
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("pass", "p123");
        return session;
    }

    private MockHttpServletRequestBuilder json(String path, String body) {
        return post(path).session(signedIn()).contentType(MediaType.APPLICATION_JSON).content(body);
    }

    @Test
    void signInThenReadConfig() throws Exception {
        MockHttpSession session = new MockHttpSession();
        // Without pass in the session, getConfig answers with HTTP 401.
        mvc.perform(get("/api/config/getConfig").session(session)).andExpect(status().isUnauthorized());
        mvc.perform(get("/api/config/login").header("token", "YOUR_LOGIN_TOKEN").param("random", "ab12").param("type", "login"))
                .andExpect(jsonPath("$.code").value(200));
        // Verifying with the same code that login registered, ab12, puts pass into this session.
        // The next getConfig then returns the config, including the corp id.
        mvc.perform(get("/api/config/loginVerify").param("pass", "ab12").session(session)).andExpect(jsonPath("$.code").value(200));
        mvc.perform(get("/api/config/getConfig").session(session)).andExpect(jsonPath("$.qywx.corpid").value(CORP));
    }

    @Test
    void signInRefusesWrongTokenAndWrongPass() throws Exception {
        // A wrong header token is refused with 非法请求.
        mvc.perform(get("/api/config/login").header("token", "bad").param("random", "ab12").param("type", "login"))
                .andExpect(jsonPath("$.message").value("非法请求"));
        mvc.perform(get("/api/config/login").header("token", "YOUR_LOGIN_TOKEN").param("random", "cd34").param("type", "login"));
        MockHttpSession session = new MockHttpSession();
        // zz99 was never registered; only cd34 was. Verification therefore fails with 请扫描登录 and
        // leaves the session without pass.
        mvc.perform(get("/api/config/loginVerify").param("pass", "zz99").session(session)).andExpect(jsonPath("$.message").value("请扫描登录"));
        assertThat(session.getAttribute("pass")).isNull();
    }

    @Test
    void saveConfigBacksUpAndRewritesTheYml() throws Exception {
        // The code sv12 is registered with type saveConfig and is then given to saveConfig as its
        // pass query parameter.
        mvc.perform(get("/api/config/login").header("token", "YOUR_LOGIN_TOKEN").param("random", "sv12").param("type", "saveConfig"));
        mvc.perform(json("/api/config/saveConfig?pass=sv12", "{\"qywx\":{\"corpid\":\"" + CORP + "\"},\"marker\":\"saved\"}"))
                .andExpect(jsonPath("$.data").value("保存成功"));
        // A second save, with the same code and an empty body, gets code 201.
        mvc.perform(json("/api/config/saveConfig?pass=sv12", "{}")).andExpect(jsonPath("$.code").value(201));
        try {
            assertThat(Files.readString(Path.of("application.yml"))).contains("marker: saved");
            try (var backups = Files.list(Path.of("log"))) {
                // The backup is written to log as application followed by ten digits and .yml.
                assertThat(backups.anyMatch(p -> p.getFileName().toString().matches("application\\d{10}\\.yml"))).isTrue();
            }
        } finally {
            // Later tests and classes expect the repository's yml, so the rewritten file is
            // replaced in any case.
            restoreConfig();
        }
    }

    @Test
    void checkedSslTellsValidExpiredAndInvalid() throws Exception {
        // good is valid for 30 days. old started three days ago with one day of validity, so it
        // has already expired. Both are written to conf under the names the requests send.
        keystore("good", "secret1", "-validity", "30");
        keystore("old", "secret1", "-startdate", "-3d", "-validity", "1");
        mvc.perform(json("/api/config/checkedSsl", "{\"name\":\"good\",\"keyStorePassword\":\"secret1\"}"))
                .andExpect(jsonPath("$.data", startsWith("验证通过")));
        mvc.perform(json("/api/config/checkedSsl", "{\"name\":\"old\",\"keyStorePassword\":\"secret1\"}"))
                .andExpect(jsonPath("$.message", startsWith("域名证书过期")));
        mvc.perform(json("/api/config/checkedSsl", "{\"name\":\"good\",\"keyStorePassword\":\"wrong\"}"))
                .andExpect(jsonPath("$.message", startsWith("证书无效")));
    }

    @Test
    void checkedCredentialComparesTheCertificateDomain() throws Exception {
        String body = "{\"secretId\":\"id\",\"secretKey\":\"k\",\"certificateId\":\"c1\",\"name\":\"cert.qywx.test\"}";
        DescribeCertificateDetailResponse detail = new DescribeCertificateDetailResponse();
        detail.setDomain("cert.qywx.test");
        detail.setCertEndTime("2027-06-01 08:00:00");
        // While this block is open, every SslClient constructed, including the one the controller
        // builds, is a mock answering with detail. Because the same object is returned each time,
        // changing its domain between requests changes what the second request sees.
        try (MockedConstruction<SslClient> ignored = Mockito.mockConstruction(SslClient.class,
                (client, context) -> when(client.DescribeCertificateDetail(any())).thenReturn(detail))) {
            mvc.perform(json("/api/config/checkedCredential", body)).andExpect(jsonPath("$.data").value("2027-06-01 08:00:00"));
            detail.setDomain("other.test");
            mvc.perform(json("/api/config/checkedCredential", body)).andExpect(jsonPath("$.message").value("域名不一致；other.test"));
        }
        try (MockedConstruction<SslClient> ignored = Mockito.mockConstruction(SslClient.class, (client, context) ->
                when(client.DescribeCertificateDetail(any())).thenThrow(new TencentCloudSDKException("The SecretId is not found")))) {
            mvc.perform(json("/api/config/checkedCredential", body)).andExpect(jsonPath("$.message", startsWith("SecretId或者SecretKey有误")));
        }
        // A body with an empty secretId gets code 201.
        mvc.perform(json("/api/config/checkedCredential", "{\"secretId\":\"\"}")).andExpect(jsonPath("$.code").value(201));
    }

    @Test
    void uploadWritesIntoConf() throws Exception {
        // The upload is stored in conf under its original filename, with its bytes unchanged.
        mvc.perform(multipart("/api/config/upload").file(new MockMultipartFile("file", "up.pfx", null, "abc".getBytes())).session(signedIn()))
                .andExpect(jsonPath("$.data").value("文件上传成功：up.pfx"));
        assertThat(Files.readString(Path.of("conf", "up.pfx"))).isEqualTo("abc");
    }

    @Test
    void backendAndDomainQueriesAreHandedOn() throws Exception {
        // getClieUserInfo calls the given url plus /workWx/StafChec.ihtm with user_id=123 and
        // wraps the backend's JSON in data. getSslConfig asks cert.qywx.test, passing the working
        // directory as dir.
        server.expect(requestTo("http://b.test/workWx/StafChec.ihtm?user_id=123"))
                .andRespond(withSuccess("{\"stat\":\"OK\"}", MediaType.APPLICATION_JSON));
        server.expect(requestTo("https://cert.qywx.test/api/config/getSslConfig?dir=" + System.getProperty("user.dir")))
                .andRespond(withSuccess("{\"key-store\":\"x.pfx\"}", MediaType.APPLICATION_JSON));
        mvc.perform(get("/api/config/getClieUserInfo").param("url", "http://b.test").session(signedIn()))
                .andExpect(jsonPath("$.data.stat").value("OK"));
        mvc.perform(get("/api/config/getSslConfig").session(signedIn())).andExpect(jsonPath("$.data.key-store").value("x.pfx"));
        server.verify();
    }
}
