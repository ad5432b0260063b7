/*
 * These tests drive the program's WeCom callback endpoints from end to end. Each test encrypts and
 * signs an event XML the way WeCom does, posts it through MockMvc, and checks which outbound calls
 * the program makes to WeCom, to the backend and to its own /message endpoints. Every expectation
 * is registered on the MockRestServiceServer before the request that triggers it. Expectations are
 * matched in the order they are declared, so their order must follow the order in which the
 * program makes its calls. One test instead opens a real WebSocket to the random port and waits
 * for a pushed message.
 */
package com.yk.qiyeweixinmp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.client.ExpectedCount.never;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.anything;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.ResponseActions;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

class CallbackTest extends WebTestBase {

    @LocalServerPort
    private int port;

    /**
     * Registers an expected request to the backend's LabeChan.ihtm whose JSON type field equals
     * the given value. The caller chains any further body matchers and then supplies the response.
     */
    private ResponseActions expectLabeChan(String type) {
        return server.expect(requestTo(BACKEND + "LabeChan.ihtm")).andExpect(jsonPath("$.type").value(type));
    }

    /**
     * Completes an expectation with the backend's success body, stat OK.
     */
    private void respondOk(ResponseActions actions) {
        actions.andRespond(withSuccess("{\"stat\":\"OK\"}", MediaType.APPLICATION_JSON));
    }

    /**
     * A tag-list lookup always takes a token fetch first. key chooses whether the request body
     * must carry the id in tag_id or in group_id, as the first element of that array. The canned
     * answer holds group g1 named 等级 with tag et1 named VIP, and later LabeChan expectations check
     * that these names were copied across.
     */
    private void expectTagList(String key, String id) {
        expectToken(APP_SECRET);
        server.expect(requestTo(WX + "externalcontact/get_corp_tag_list?access_token=T-" + APP_SECRET))
                .andExpect(jsonPath("$." + key + "[0]").value(id))
                .andRespond(withSuccess("{\"errcode\":0,\"errmsg\":\"ok\",\"tag_group\":[{\"group_id\":\"g1\",\"group_name\":\"等级\","
                        + "\"tag\":[{\"id\":\"et1\",\"name\":\"VIP\"}]}]}", MediaType.APPLICATION_JSON));
    }

    /**
     * The GET URL check on each endpoint uses that endpoint's own token and key. The decrypted
     * echostr must come back as the plain response body.
     */
    @Test
    void urlChecksAnswerTheDecryptedEcho() throws Exception {
        String[] app = encrypt(APP_TOKEN, APP_KEY, "echo-1");
        mvc.perform(get("/customProcessMsg").param("msg_signature", app[1]).param("timestamp", "1").param("nonce", "n")
                .param("echostr", app[0])).andExpect(content().string("echo-1"));
        String[] contact = encrypt(CONTACT_TOKEN, CONTACT_KEY, "echo-2");
        mvc.perform(get("/externalcontact").param("msg_signature", contact[1]).param("timestamp", "1").param("nonce", "n")
                .param("echostr", contact[0])).andExpect(content().string("echo-2"));
    }

    @Test
    void badSignatureIsRefused() throws Exception {
        // Any outbound REST call fails the test, so a refused callback must never get as far as
        // forwarding anything.
        server.expect(never(), anything());
        String[] app = encrypt(APP_TOKEN, APP_KEY, "echo-1");
        // The signature with its first character replaced by 0 must be answered with a JSON code
        // of 201 instead of the echo.
        mvc.perform(get("/customProcessMsg").param("msg_signature", "0" + app[1].substring(1)).param("timestamp", "1")
                .param("nonce", "n").param("echostr", app[0])).andExpect(org.springframework.test.web.servlet.result
                .MockMvcResultMatchers.jsonPath("$.code").value(201));
        // An event signed with the app's token and key is posted to the contact endpoint. It is
        // refused as well, which shows each endpoint checks only against its own credentials.
        callback("/externalcontact", APP_TOKEN, APP_KEY, event("Event", "change_external_tag", "ChangeType", "delete",
                "TagType", "tag", "Id", "et1")).andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers
                .jsonPath("$.code").value(201));
        server.verify();
    }

    @Test
    void appEventsReachTheBackend() throws Exception {
        expectTagList("tag_id", "et1");
        // The program forwards the tag's name, as read from the tag list, together with the tag
        // id.
        respondOk(expectLabeChan("TAG_UPDA").andExpect(jsonPath("$.tag_id").value("et1")).andExpect(jsonPath("$.name").value("VIP")));
        // A template_card_event whose TaskId has no apply@ prefix is forwarded to BillExam.ihtm.
        // EventKey travels as stat and FromUserName as user_id.
        server.expect(requestTo(BACKEND + "BillExam.ihtm")).andExpect(jsonPath("$.task_id").value("LOANIN_5"))
                .andExpect(jsonPath("$.stat").value("1")).andExpect(jsonPath("$.user_id").value("li"))
                .andRespond(withSuccess("{\"stat\":\"OK\"}", MediaType.APPLICATION_JSON));
        callback("/customProcessMsg", APP_TOKEN, APP_KEY, event("Event", "change_external_tag", "ChangeType", "update",
                "TagType", "tag", "Id", "et1")).andExpect(status().isOk());
        callback("/customProcessMsg", APP_TOKEN, APP_KEY, event("Event", "template_card_event", "TaskId", "LOANIN_5",
                "EventKey", "1", "FromUserName", "li")).andExpect(status().isOk());
        server.verify();
    }

    @Test
    void tagChangesMapToLabeChanTypes() throws Exception {
        // The expectations are listed in the same order as the events. Deleting a group or a tag
        // is forwarded at once, with no tag-list lookup. Updating or creating a group first reads
        // the tag list.
        respondOk(expectLabeChan("GROU_DELE").andExpect(jsonPath("$.grou_id").value("g9")));
        respondOk(expectLabeChan("TAG_DELE").andExpect(jsonPath("$.tag_id").value("et9")));
        expectTagList("group_id", "g1");
        respondOk(expectLabeChan("GROU_UPDA").andExpect(jsonPath("$.grou_id").value("g1")).andExpect(jsonPath("$.name").value("等级")));
        expectTagList("group_id", "g1");
        respondOk(expectLabeChan("GROU_ADD"));
        // Each row holds ChangeType, TagType and Id. The last row, with ChangeType shuffle, has no
        // expectation, so any outbound call made for it would fail the test.
        String[][] events = {{"delete", "tag_group", "g9"}, {"delete", "tag", "et9"}, {"update", "tag_group", "g1"},
                {"create", "tag_group", "g1"}, {"shuffle", "tag", "et1"}};
        for (String[] e : events) {
            callback("/externalcontact", CONTACT_TOKEN, CONTACT_KEY, event("Event", "change_external_tag", "ChangeType", e[0],
                    "TagType", e[1], "Id", e[2])).andExpect(status().isOk());
        }
        server.verify();
    }

    @Test
    void contactChangeIsSentToTheUsersWebSocket() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The socket is opened under wmA, which is the ExternalUserID the event carries.
        WebSocketSession socket = new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) {
                // Messages arrive on the client's own thread. The queue hands them to the test
                // thread, which waits up to five seconds for the first one.
                received.add(message.getPayload());
            }
        }, "ws://localhost:" + port + "/websocket/wmA").get(5, TimeUnit.SECONDS);
        try {
            callback("/externalcontact", CONTACT_TOKEN, CONTACT_KEY, event("Event", "change_external_contact",
                    "ChangeType", "edit_external_contact", "UserID", "zhang", "ExternalUserID", "wmA")).andExpect(status().isOk());
            // The pushed payload is the event's ChangeType text and nothing else.
            assertThat(received.poll(5, TimeUnit.SECONDS)).isEqualTo("edit_external_contact");
        } finally {
            // The socket is closed even when the assertion fails, so no connection stays open for
            // later tests.
            socket.close();
        }
    }

    /** Sends a bind request for the contact; WeCom answers the card's msgid and response_code. */
    private void requestBind(String contact, String msgid) throws Exception {
        // The card's task_id must begin with apply@ and end with @ plus the contact. The canned
        // answer returns msgid and a response_code of R- plus the msgid, which expectResult checks
        // later.
        expectToken(APP_SECRET);
        server.expect(requestTo(WX + "message/send?access_token=T-" + APP_SECRET)).andExpect(jsonPath("$.touser").value("li"))
                .andExpect(jsonPath("$.agentid").value(1000002)).andExpect(jsonPath("$.template_card.task_id", startsWith("apply@")))
                .andExpect(jsonPath("$.template_card.task_id", endsWith("@" + contact)))
                .andRespond(withSuccess("{\"errcode\":0,\"msgid\":\"" + msgid + "\",\"response_code\":\"R-" + msgid + "\"}",
                        MediaType.APPLICATION_JSON));
    }

    private void performBind(String contact) throws Exception {
        // This posts as the signed-in user zhang, through the userid session attribute, asking li
        // to approve a binding of the contact. The response is not checked; the mocked server's
        // expectations carry the test.
        mvc.perform(post("/pageCustomer/sendEstaBindBean").session(user("zhang")).contentType(MediaType.APPLICATION_JSON)
                .content("{\"lm_uid\":\"" + contact + "\",\"to_uid\":\"li\",\"name\":\"客户\",\"estName\":\"某公司\",\"stafName\":\"张三\"}"));
    }

    /** The applicant's notice and the reviewer's button, both through this program's /message endpoints. */
    private void expectResult(String msg, String responseCode) {
        // The program reaches its own /message endpoints through the mocked RestTemplate, so these
        // calls must be expected as well. The applicant, zhang, gets a notice containing msg, and
        // the card's button is renamed to msg.
        server.expect(requestTo("http://127.0.0.1:8080/message/sendMessage")).andExpect(jsonPath("$.touser").value("zhang"))
                .andExpect(jsonPath("$.description", containsString(msg))).andRespond(withSuccess("{}", MediaType.APPLICATION_JSON));
        server.expect(requestTo("http://127.0.0.1:8080/message/updateTemplateCard")).andExpect(jsonPath("$.response_code").value(responseCode))
                .andExpect(jsonPath("$.button.replace_name").value(msg)).andRespond(withSuccess("{}", MediaType.APPLICATION_JSON));
    }

    @Test
    void approvedBindReachesTheBackendAndBothUsers() throws Exception {
        // Two bind requests are made for the same contact. Because expectations are matched in
        // order, the recall of the first card, M1, must come after the second card has been sent.
        requestBind("wmB", "M1");
        requestBind("wmB", "M2");
        expectToken(APP_SECRET);
        server.expect(requestTo(WX + "message/recall?access_token=T-" + APP_SECRET)).andExpect(jsonPath("$.msgid").value("M1"))
                .andRespond(withSuccess("{\"errcode\":0}", MediaType.APPLICATION_JSON));
        // The approval reaches the backend as form data: the contact, the applicant and the
        // reviewer.
        server.expect(requestTo(BACKEND + "EstaLmBindExam.ihtm"))
                .andExpect(org.springframework.test.web.client.match.MockRestRequestMatchers.content()
                        .formDataContains(Map.of("lm_uid", "wmB", "fr_uid", "zhang", "to_uid", "li")))
                .andRespond(withSuccess("{\"stat\":\"OK\"}", MediaType.APPLICATION_JSON));
        // Only the newer card, R-M2, is updated with the result.
        expectResult("已同意", "R-M2");
        performBind("wmB");
        performBind("wmB");
        callback("/customProcessMsg", APP_TOKEN, APP_KEY, event("Event", "template_card_event", "TaskId", "apply@1@wmB",
                "EventKey", "1", "FromUserName", "li")).andExpect(status().isOk());
        server.verify();
    }

    @Test
    void rejectedBindOnlyTellsBothUsers() throws Exception {
        // EventKey 2 here leads to no EstaLmBindExam call. Because no expectation for it is
        // registered, such a call would fail the test.
        requestBind("wmC", "M3");
        expectResult("已驳回", "R-M3");
        performBind("wmC");
        callback("/customProcessMsg", APP_TOKEN, APP_KEY, event("Event", "template_card_event", "TaskId", "apply@2@wmC",
                "EventKey", "2", "FromUserName", "li")).andExpect(status().isOk());
        server.verify();
    }

    @Test
    void sendMessageSendsATextCard() throws Exception {
        expectToken(APP_SECRET);
        // The request carries only title, description and touser. The program adds msgtype
        // textcard, agentid 1000002 and the card URL, then passes WeCom's JSON answer back, which
        // is where msgid M9 comes from.
        server.expect(requestTo(WX + "message/send?access_token=T-" + APP_SECRET)).andExpect(jsonPath("$.msgtype").value("textcard"))
                .andExpect(jsonPath("$.touser").value("zhang")).andExpect(jsonPath("$.agentid").value(1000002))
                .andExpect(jsonPath("$.textcard.title").value("T")).andExpect(jsonPath("$.textcard.url").value("http://127.0.0.1:8080"))
                .andRespond(withSuccess("{\"errcode\":0,\"msgid\":\"M9\"}", MediaType.APPLICATION_JSON));
        mvc.perform(post("/message/sendMessage").contentType(MediaType.APPLICATION_JSON)
                .content("{\"title\":\"T\",\"description\":\"D\",\"touser\":\"zhang\"}"))
                .andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath("$.msgid").value("M9"));
        server.verify();
    }

    @Test
    void updateTemplateCardSetsTheAgent() throws Exception {
        expectToken(APP_SECRET);
        // Only response_code and the button are posted. The program adds the agentid and returns
        // WeCom's answer, whose errmsg the test reads.
        server.expect(requestTo(WX + "message/update_template_card?access_token=T-" + APP_SECRET))
                .andExpect(jsonPath("$.agentid").value(1000002)).andExpect(jsonPath("$.response_code").value("R1"))
                .andRespond(withSuccess("{\"errcode\":0,\"errmsg\":\"ok\"}", MediaType.APPLICATION_JSON));
        mvc.perform(post("/message/updateTemplateCard").contentType(MediaType.APPLICATION_JSON)
                .content("{\"response_code\":\"R1\",\"button\":{\"replace_name\":\"已同意\"}}"))
                .andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath("$.errmsg").value("ok"));
        server.verify();
    }
}
