/*
 * Drives the service's web endpoints through MockMvc while a mock REST server stands in for WeCom
 * and the business backend. Each test queues the outbound calls it expects with canned replies,
 * performs its requests, then verifies that every queued call was made; a never() expectation
 * instead proves a path sends nothing out. Each WeCom call is preceded by a token fetch for a
 * named secret, and its URL expects the token built from that same secret, so a call made with the
 * other secret's token fails to match.
 */
package com.yk.qiyeweixinmp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.web.client.ExpectedCount.never;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.anything;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.yk.qiyeweixinmp.util.DESUtil;

import com.jayway.jsonpath.JsonPath;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class BusinessJobsTest extends WebTestBase {

    /**
     * Asserts a JSON path in the MockMvc response; it is named json because the statically
     * imported jsonPath matches outbound request bodies instead.
     */
    private static ResultMatcher json(String path, Object value) {
        return org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath(path).value(value);
    }

    private static MockHttpServletRequestBuilder postJson(String path, String body) {
        return post(path).contentType(MediaType.APPLICATION_JSON).content(body);
    }

    /**
     * Lets one test run several sign-in rounds: verify fails if a round left a queued call unused,
     * and reset clears the queue so the next round starts empty.
     */
    private void verifyAndReset() {
        server.verify();
        server.reset();
    }

    /**
     * Matches an outbound call on its URL alone, leaving method and body unchecked, and answers
     * with the given body as JSON.
     */
    private void respond(String url, String body) {
        server.expect(requestTo(url)).andRespond(withSuccess(body, MediaType.APPLICATION_JSON));
    }

    /**
     * No outbound call is queued, so the plain receive endpoint must answer the default ClueResult
     * values without reaching the backend.
     */
    @Test
    void clueIsLoggedAndAnswered() throws Exception {
        mvc.perform(postJson("/clue/receive", "{\"lm_phon\":\"13800000000\"}"))
                .andExpect(json("$.errcode", 0)).andExpect(json("$.errmsg", "成功"));
    }

    /**
     * receive2 with type ad makes two backend calls in order: it looks up or adds the source named
     * after the type, then adds the lead with sour_id taken from that reply's data.id (7) and phon
     * copied from lm_phon.
     */
    @Test
    void clueWithPhoneGetsItsSourceAndIsAdded() throws Exception {
        respond(BACKEND + "ClueSourGetOrAdd.ihtm?name=ad", "{\"data\":{\"id\":\"7\"}}");
        server.expect(requestTo(BACKEND + "ClueAdd.ihtm")).andExpect(jsonPath("$.sour_id").value("7"))
                .andExpect(jsonPath("$.phon").value("13800000000")).andRespond(withSuccess("{\"stat\":\"OK\"}", MediaType.APPLICATION_JSON));
        mvc.perform(postJson("/clue/receive2?type=ad", "{\"lm_phon\":\"13800000000\"}")).andExpect(json("$.errcode", 0));
        server.verify();
    }

    /**
     * An empty lm_phon is still acknowledged as success, while never() fails the test if any
     * outbound call is attempted.
     */
    @Test
    void clueWithoutPhoneIsNotForwarded() throws Exception {
        server.expect(never(), anything());
        mvc.perform(postJson("/clue/receive2", "{\"lm_phon\":\"\"}")).andExpect(json("$.errmsg", "成功"));
        server.verify();
    }

    @Test
    void encryptAndVerifyFile() throws Exception {
        // zhang is five UTF-8 bytes, padded to one 8-byte DES block, which prints as 16 uppercase
        // hex digits.
        String encrypted = mvc.perform(get("/encrypt/zhang")).andReturn().getResponse().getContentAsString();
        assertThat(encrypted).matches("[0-9A-F]{16}");
        // A request for a WW_verify_ file answers with the part of the name after the prefix, here
        // abc, as plain content.
        mvc.perform(get("/WW_verify_abc.txt")).andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers
                .content().string("abc"));
    }

    /**
     * Tag listing uses the app secret's token, while add, edit and del each fetch the
     * customer-contact token first; each reply echoes its operation in errmsg, which shows every
     * endpoint reached its own URL.
     */
    @Test
    void corpTagsUseTheirTokens() throws Exception {
        expectToken(APP_SECRET);
        server.expect(requestTo(WX + "externalcontact/get_corp_tag_list?access_token=T-" + APP_SECRET))
                .andRespond(withSuccess("{\"errcode\":0,\"tag_group\":[]}", MediaType.APPLICATION_JSON));
        for (String op : new String[]{"add", "edit", "del"}) {
            expectToken(CONTACT_SECRET);
            respond(WX + "externalcontact/" + op + "_corp_tag?access_token=T-" + CONTACT_SECRET, "{\"errcode\":0,\"errmsg\":\"" + op + "\"}");
        }
        mvc.perform(postJson("/externalcontact/corpTag/list", "{}")).andExpect(json("$.errcode", 0));
        mvc.perform(postJson("/externalcontact/corpTag/add", "{\"group_name\":\"g\",\"tag\":[{\"name\":\"t\"}]}")).andExpect(json("$.errmsg", "add"));
        mvc.perform(postJson("/externalcontact/corpTag/edit", "{\"id\":\"et1\",\"name\":\"t2\"}")).andExpect(json("$.errmsg", "edit"));
        mvc.perform(postJson("/externalcontact/corpTag/del", "{\"tag_id\":[\"et1\"]}")).andExpect(json("$.errmsg", "del"));
        server.verify();
    }

    @Test
    void externalContactIsRead() throws Exception {
        // Queued twice because the direct lookup and the session-guarded page variant each fetch a
        // token and call externalcontact/get for wm1 on their own.
        for (int i = 0; i < 2; i++) {
            expectToken(APP_SECRET);
            respond(WX + "externalcontact/get?access_token=T-" + APP_SECRET + "&external_userid=wm1",
                    "{\"errcode\":0,\"external_contact\":{\"name\":\"客户\"},\"follow_user\":[]}");
        }
        mvc.perform(get("/externalcontact/get").param("externalUserid", "wm1")).andExpect(json("$.external_contact.name", "客户"));
        mvc.perform(get("/page/getCurExternalContact").param("userId", "wm1").session(user("zhang")))
                .andExpect(json("$.external_contact.name", "客户"));
        server.verify();
    }

    /**
     * Without a session userid the page API answers 401 with the interceptor's message and sends
     * nothing out, while getSessionUser is not blocked and answers code 201.
     */
    @Test
    void pagesRefuseWithoutSessionUser() throws Exception {
        server.expect(never(), anything());
        mvc.perform(get("/pageScrm/getServerData").param("path", "X.ihtm"))
                .andExpect(status().isUnauthorized()).andExpect(json("$.message", "获取用户userid有误,请重新点击工作台"));
        mvc.perform(get("/getSessionUser")).andExpect(json("$.code", 201));
    }

    /**
     * uploadFiles1 saves the file itself rather than forwarding it. The reply lists the file as
     * type ADD, with a url under upload2, a folder named for today's date and a numeric prefix
     * before the original name. The test then reads the file back from the folder that url is
     * relative to.
     */
    @Test
    void uploadedFilesAreSavedBesideTheBackendsWebFolder() throws Exception {
        String url = JsonPath.read(mvc.perform(multipart("/files/uploadFiles1").file(new MockMultipartFile("files", "a.txt", null, "hi".getBytes())))
                .andExpect(json("$[0].type", "ADD")).andReturn().getResponse().getContentAsString(), "$[0].url");
        assertThat(url).matches("/upload2/" + LocalDate.now() + "/\\d+_a.txt");
        assertThat(Files.readString(Path.of("../GLY_AD/webapps/gly", url))).isEqualTo("hi");
    }

    /**
     * uploadFiles instead forwards the files to the backend's FileUpload as multipart and returns
     * the items list from that reply unchanged.
     */
    @Test
    void uploadedFilesAreHandedToTheBackend() throws Exception {
        server.expect(requestTo(BACKEND + "FileUpload.ihtm")).andExpect(content().contentTypeCompatibleWith(MediaType.MULTIPART_FORM_DATA))
                .andRespond(withSuccess("{\"data\":{\"items\":[{\"id\":\"0\",\"type\":\"ADD\",\"url\":\"/upload2/a.png\"}]}}", MediaType.APPLICATION_JSON));
        mvc.perform(multipart("/files/uploadFiles").file(new MockMultipartFile("files", "a.png", null, new byte[]{1, 2})))
                .andExpect(json("$[0].url", "/upload2/a.png"));
        server.verify();
    }

    /**
     * The QR login URL carries the corp id, agent id 1000002 and the percent-encoded redirect URI.
     * authorize redirects to the WeCom OAuth page with scope snsapi_privateinfo, state 2 and a
     * callback to getuserinfo that keeps the type.
     */
    @Test
    void loginUrlsPointAtWeCom() throws Exception {
        mvc.perform(get("/qrConnect").param("redirectUri", "http://a.test/b")).andExpect(org.springframework.test.web.servlet.result
                .MockMvcResultMatchers.content().string(containsString("appid=" + CORP + "&agentid=1000002&redirect_uri=http%3A%2F%2Fa.test%2Fb")));
        mvc.perform(get("/authorize?type=server")).andExpect(redirectedUrl("https://open.weixin.qq.com/connect/oauth2/authorize?appid="
                + CORP + "&redirect_uri=http%3A%2F%2F127.0.0.1%3A8080%2Fgetuserinfo%3Ftype%3Dserver&response_type=code"
                + "&scope=snsapi_privateinfo&agentid=1000002&state=2#wechat_redirect"));
    }

    /** user/getuserinfo answers the code's user; getuserdetail its mobile (null: not granted). */
    private void expectSignIn(String code, String mobile) {
        // Each of the two WeCom calls gets its own queued token fetch because the token getters
        // never cache; the detail request must post the ticket TK from the first reply.
        expectToken(APP_SECRET);
        respond(WX + "user/getuserinfo?access_token=T-" + APP_SECRET + "&code=" + code,
                "{\"errcode\":0,\"errmsg\":\"ok\",\"UserId\":\"zhang\",\"user_ticket\":\"TK\"}");
        expectToken(APP_SECRET);
        server.expect(requestTo(WX + "user/getuserdetail?access_token=T-" + APP_SECRET)).andExpect(jsonPath("$.user_ticket").value("TK"))
                .andRespond(withSuccess("{\"errcode\":0,\"userid\":\"zhang\",\"avatar\":\"http://a.test/p.png\",\"mobile\":"
                        + (mobile == null ? null : "\"" + mobile + "\"") + "}", MediaType.APPLICATION_JSON));
        // A null mobile is written into the reply as the JSON literal null, so no staff binding
        // post is queued and none may be sent.
        if (mobile != null) {
            server.expect(requestTo(BACKEND + "StafBind.ihtm")).andExpect(method(POST)).andExpect(jsonPath("$.phon").value(mobile))
                    .andRespond(withSuccess("{\"stat\":\"OK\"}", MediaType.APPLICATION_JSON));
        }
    }

    /**
     * A server-type sign-in binds the phone, checks the staff record for zhang with StafChec,
     * stores zhang in the session and redirects to ./; a later call on the same session reports
     * zhang.
     */
    @Test
    void signInBindsTheUserAndKeepsItInTheSession() throws Exception {
        expectSignIn("C1", "13800000000");
        respond(BACKEND + "StafChec.ihtm?user_id=zhang", "{\"stat\":\"OK\"}");
        MockHttpSession session = new MockHttpSession();
        mvc.perform(get("/getuserinfo").param("code", "C1").param("type", "server").session(session)).andExpect(redirectedUrl("./"));
        mvc.perform(get("/getSessionUser").session(session)).andExpect(json("$.data", "zhang"));
        server.verify();
    }

    @Test
    void signInRedirectsByTypeAndAnswersErrors() throws Exception {
        // Every type has its own redirect: serverHome appends the backend Auth link with the
        // DES-encrypted user id, and message turns taskId LOANIN_5 into id 5 for the loan page.
        Map<String, String> redirects = Map.of("busiList", "http://127.0.0.1:8080/#/busiList",
                "finaList", "http://127.0.0.1:8080/#/finaList", "customer", "./customer/customer.html",
                "serverHome", "http://127.0.0.1:8080/gly.html?" + BACKEND + "Auth.ihtm?user_id=" + DESUtil.encrypt("zhang"),
                "message", "http://127.0.0.1:8080/#/loanInPage?id=5");
        // Map.of has no fixed iteration order, which does not matter here because each round
        // queues and verifies its own sign-in.
        for (Map.Entry<String, String> type : redirects.entrySet()) {
            expectSignIn("C1", "138");
            mvc.perform(get("/getuserinfo").param("code", "C1").param("type", type.getKey()).param("taskId", "LOANIN_5"))
                    .andExpect(redirectedUrl(type.getValue()));
            verifyAndReset();
        }
        // An unknown type still completes sign-in and binding, then answers 501.
        expectSignIn("C2", "138");
        mvc.perform(get("/getuserinfo").param("code", "C2").param("type", "other")).andExpect(status().is(501));
        verifyAndReset();
        // A stat other than OK from StafChec ends sign-in with status 201 and shows the backend's
        // errMsg.
        expectSignIn("C3", "138");
        respond(BACKEND + "StafChec.ihtm?user_id=zhang", "{\"stat\":\"NO\",\"errMsg\":\"未绑定员工\"}");
        mvc.perform(get("/getuserinfo").param("code", "C3").param("type", "server")).andExpect(status().is(201))
                .andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.content().string(containsString("未绑定员工")));
        verifyAndReset();
        // A taskId not in the expected form is echoed back in an HTML-escaped error, so a < in it
        // arrives as &lt;.
        expectSignIn("C5", "138");
        mvc.perform(get("/getuserinfo").param("code", "C5").param("type", "message").param("taskId", "a<b"))
                .andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.content().string(containsString("url有误a&lt;b")));
        verifyAndReset();
        // With no granted mobile no binding post is sent, and sign-in ends with 505.
        expectSignIn("C4", null);
        mvc.perform(get("/getuserinfo").param("code", "C4").param("type", "server")).andExpect(status().is(505));
        verifyAndReset();
        // An error code from getuserinfo stops the flow before the detail call and also ends with
        // 505.
        expectToken(APP_SECRET);
        respond(WX + "user/getuserinfo?access_token=T-" + APP_SECRET + "&code=bad", "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
        mvc.perform(get("/getuserinfo").param("code", "bad").param("type", "server")).andExpect(status().is(505));
        server.verify();
    }

    @Test
    void scrmRequestsGoToTheBackendForTheSessionUser() throws Exception {
        // The query's user_id li is replaced by the session user zhang and the path is repeated as
        // a parameter, while the encoded name passes through unchanged.
        respond(BACKEND + "StafList.ihtm?user_id=zhang&path=StafList.ihtm&name=%E5%BC%A0", "{\"stat\":\"OK\",\"data\":[1]}");
        // postServerData sends a form carrying the session user_id as text and the empty list
        // manas as the JSON text [].
        server.expect(requestTo(BACKEND + "ClieList.ihtm")).andExpect(content().formDataContains(Map.of("user_id", "zhang", "manas", "[]")))
                .andRespond(withSuccess("{\"stat\":\"OK\",\"data\":\"form\"}", MediaType.APPLICATION_JSON));
        // postServer and postAddServer send JSON bodies with user_id set to the session user.
        for (String path : new String[]{"ClieGet.ihtm", "ClieSave.ihtm"}) {
            server.expect(requestTo(BACKEND + path)).andExpect(jsonPath("$.user_id").value("zhang"))
                    .andRespond(withSuccess("{\"stat\":\"OK\",\"data\":\"" + path + "\"}", MediaType.APPLICATION_JSON));
        }
        // getStafUnBind ignores the user_id li in the query and unbinds the session user.
        server.expect(requestTo(BACKEND + "StafUnBind.ihtm")).andExpect(jsonPath("$.user_id").value("zhang"))
                .andRespond(withSuccess("{\"stat\":\"OK\"}", MediaType.APPLICATION_JSON));
        // URI.create keeps the already percent-encoded name as it is; a string template would
        // encode its % signs a second time.
        mvc.perform(get(URI.create("/pageScrm/getServerData?path=StafList.ihtm&user_id=li&name=%E5%BC%A0")).session(user("zhang"))).andExpect(json("$.data[0]", 1));
        // A path containing .. is refused with 请求路径有误, and no backend call is queued for it.
        mvc.perform(get("/pageScrm/getServerData?path=../Auth.ihtm").session(user("zhang"))).andExpect(json("$.message", "请求路径有误"));
        mvc.perform(postJson("/pageScrm/postServerData", "{\"path\":\"ClieList.ihtm\"}").session(user("zhang"))).andExpect(json("$.data", "form"));
        mvc.perform(postJson("/pageScrm/postServer", "{\"path\":\"ClieGet.ihtm\"}").session(user("zhang"))).andExpect(json("$.data", "ClieGet.ihtm"));
        mvc.perform(postJson("/pageScrm/postAddServer", "{\"path\":\"ClieSave.ihtm\"}").session(user("zhang"))).andExpect(json("$.data", "ClieSave.ihtm"));
        mvc.perform(get("/pageScrm/getStafUnBind").param("user_id", "li").session(user("zhang"))).andExpect(json("$.stat", "OK"));
        server.verify();
    }

    /**
     * Paths under upload2 and upload redirect to the same path on the backend host at port 8086.
     */
    @Test
    void uploadsAreRedirectedToTheProxy() throws Exception {
        mvc.perform(get("/upload2/2026-12-16/a.png")).andExpect(redirectedUrl("http://127.0.0.1:8086/upload2/2026-12-16/a.png"));
        mvc.perform(get("/upload/b.png")).andExpect(redirectedUrl("http://127.0.0.1:8086/upload/b.png"));
    }
}
