/*
 * Receives the platform's encrypted callbacks for two channels, the custom app and external
 * contacts, and forwards the results to a backend server and to a messaging relay. Each channel
 * has its own token and AES key, and both share the corp id. A GET on a path answers the URL
 * check. A POST on the same path decrypts the XML, turns it into JSON and branches on the Event
 * value. Tag changes from either channel go through sendTagChangeType. Card button clicks become a
 * customer-binding review or a bill approval. Contact changes are pushed to the WebSocket server.
 */
package com.yk.qiyeweixinmp.controller;

import com.alibaba.fastjson.JSON;
import com.qq.weixin.mp.aes.AesException;
import com.qq.weixin.mp.aes.WXBizMsgCrypt;
import com.yk.qiyeweixinmp.bean.Articles;
import com.yk.qiyeweixinmp.bean.BillExamBean;
import com.yk.qiyeweixinmp.bean.Button;
import com.yk.qiyeweixinmp.bean.LabeChan;
import com.yk.qiyeweixinmp.bean.ResultBean;
import com.yk.qiyeweixinmp.bean.ServerResponseBean;
import com.yk.qiyeweixinmp.bean.TagBean;
import com.yk.qiyeweixinmp.bean.TagGroup;
import com.yk.qiyeweixinmp.bean.TagResultBean;
import com.yk.qiyeweixinmp.bean.UpdateTemplateCard;
import com.yk.qiyeweixinmp.bean.WxMpProperties;
import com.yk.qiyeweixinmp.pageBean.EstaBindBean;
import com.yk.qiyeweixinmp.server.WebSocketServer;
import com.yk.qiyeweixinmp.util.FileUtil;
import com.yk.qiyeweixinmp.util.PostUtil;

import java.io.IOException;
import java.util.List;

import javax.annotation.Resource;

import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
public class WxPortalController {

    private static final Logger log = LoggerFactory.getLogger(WxPortalController.class);

    @Resource
    private WebSocketServer webSocketServer;
    @Resource
    private WxMpProperties wxMpProperties;

    @Resource
    private RestTemplate restTemplate;

    /**
     * Token and AES key for the customProcessMsg endpoints; each request pairs them with the corp
     * id from wxMpProperties to build a WXBizMsgCrypt.
     */
    @Value("${application.token:123}")
    private String sToken;
    @Value("${application.encodingAESKey:123}")
    private String sEncodingAESKey;
    /**
     * Base URL of the messaging relay; paths such as "/message/sendMessage" are appended to it by
     * plain concatenation.
     */
    @Value("${qywx.qywxServerUrl:123}")
    private String qywxServerUrl;
    /**
     * Format pattern whose %s is filled with a backend endpoint name, e.g. "EstaLmBindExam.ihtm".
     */
    @Value("${qywx.serverUrl:123}")
    private String serverUrl;

    /**
     * Separate token and AES key used only by the externalcontact endpoints, so the two callback
     * URLs can be set up independently.
     */
    @Value("${externalcontact.token:123}")
    private String eToken;

    @Value("${externalcontact.encodingAESKey:123}")
    private String eEncodingAESKey;

    /**
     * 企业微信配置时服务器验证
     * @param msgSignature
     * @param timestamp
     * @param nonce
     * @param echostr
     * @return
     * @throws AesException
     */
    @GetMapping("customProcessMsg")
    public String validateCustomProcessMsg(@RequestParam("msg_signature") String msgSignature, @RequestParam("timestamp") String timestamp,
                                           @RequestParam("nonce") String nonce,
                                           @RequestParam("echostr") String echostr) throws AesException {
        log.info("自定义应用get。。。。。。。。接收到来自微信服务器的customProcessMsg认证消息：[{}, {}, {}, {}]", msgSignature, timestamp, nonce, echostr);

        // VerifyURL checks the signature and decrypts echostr; the plaintext is returned as the
        // response body, and a mismatch throws AesException out of the handler.
        WXBizMsgCrypt wxcpt = new WXBizMsgCrypt(sToken, sEncodingAESKey, wxMpProperties.getCorpid());

        return wxcpt.VerifyURL(msgSignature, timestamp, nonce, echostr);
    }

    /**
     * 企业微信推送消息
     * @param msg_signature
     * @param timestamp
     * @param nonce
     * @param postData
     */
    @PostMapping("customProcessMsg")
    public void customProcessMsg(String msg_signature, String timestamp, String nonce, @RequestBody String postData) throws AesException {
        log.info("自定义应用post。。。。。。。。接收到来自微信服务器的customProcessMsg认证消息");

        WXBizMsgCrypt wxcpt=new WXBizMsgCrypt(sToken,sEncodingAESKey,wxMpProperties.getCorpid());
        // DecryptMsg checks the signature over the encrypted payload and returns the plaintext
        // XML; any failure throws AesException before parsing starts.
        String sMsg = wxcpt.DecryptMsg(msg_signature, timestamp, nonce, postData);

        // XML.toJSONObject keys the result by the root element name, which is why the fields are
        // read from the "xml" object below.
        JSONObject jsonObject = XML.toJSONObject(sMsg);

        JSONObject xml = jsonObject.getJSONObject("xml");
        // A missing MsgType stays empty, so the message falls through every branch and nothing is
        // sent.
        String msgType = "";
        if (xml.has("MsgType")) {
            msgType = xml.getString("MsgType");
        }
        log.info("customProcessMsg：{}，msgType：{}", jsonObject, msgType);

        if ("event".equals(msgType)) {
            String event = xml.getString("Event");
            String changeType = "";
            if (xml.has("ChangeType")) {
                changeType = xml.getString("ChangeType");
            }

            // Events whose ChangeType is "shuffle" are skipped here, and so is any other event not
            // matched below.
            if ("change_external_tag".equals(event) && !"shuffle".equals(changeType)) {
                log.info("changeType:{}", changeType);
                String tagType = "";
                if (xml.has("TagType")) {
                    tagType = xml.getString("TagType");
                }
                String id = "";
                if (xml.has("Id")) {
                    id = xml.getString("Id");
                }

                //id:199,事件:delete,标签类型：tag_group
                //id:199,事件:delete,标签类型：tag
                //id:123,事件:create,标签类型：tag_group
                //id:123,事件:create,标签类型：tag
                sendTagChangeType(id, tagType, changeType);
            } else if ("template_card_event".equals(event)) {

                log.info("template_card_event:{}", event);
                String taskId = "";
                // 审核单号
                if (xml.has("TaskId")) {
                    taskId = xml.getString("TaskId");
                }
                String eventKey = "";
                // 0 驳回的key 1 同意的key
                if (xml.has("EventKey")) {
                    eventKey = xml.getString("EventKey");
                }

                // A task id containing "apply" marks a customer-binding review. The third '@'
                // segment names the stored files; for "apply@x@abc", the code reads "abc" and
                // "abc&resp".
                if (taskId.contains("apply")) {
                    log.info("taskId{}",taskId);
                    //客户绑定审核
                    String[] s = taskId.split("@");

                    StringBuffer bindBuffer = null;
                    StringBuffer respBuffer = null;
                    try {
                        // 客户绑定信息
                        bindBuffer = FileUtil.readFile(s[2], true);
                        // 回复审核结果信息需要
                        respBuffer = FileUtil.readFile(s[2]+"&resp", true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    EstaBindBean estaBind = JSON.parseObject(bindBuffer.toString(), EstaBindBean.class);

                    ResultBean result = JSON.parseObject(respBuffer.toString(), ResultBean.class);
                    Button button = new Button();
                    UpdateTemplateCard updateTemplateCard = new UpdateTemplateCard();
                    // The response_code comes from the stored reply file, which ties this update
                    // to the card that was sent earlier.
                    updateTemplateCard.setResponse_code(result.getResponse_code());
                    String msg = "已驳回";
                    // Any EventKey other than "1", including an empty one, keeps the "已驳回" text
                    // and skips the backend bind call.
                    if (eventKey.equals("1")) {
                        msg = "已同意";
                        String url = String.format(serverUrl, "EstaLmBindExam.ihtm");
                        ServerResponseBean body = restTemplate.postForObject(url, PostUtil.obj2Map(estaBind), ServerResponseBean.class);
                        log.info("绑定客户审核:,请求数据:{},body:{}", estaBind, body);
                    }
                    log.info("msg{}",msg);
                    // The requester is notified first, then the card button is replaced with the
                    // same status text, so both show one result.
                    sendButtonInteractionMessage(estaBind, msg);
                    button.setReplace_name(msg);
                    updateTemplateCard.setButton(button);
                    // 改变审核按钮信息
                    Object body = restTemplate.postForEntity(qywxServerUrl + "/message/updateTemplateCard", updateTemplateCard, Object.class).getBody();
                    log.info("改变审核人按钮结果:{}", body);

                } else {
                    // Every task id without "apply" is treated as a bill approval: the clicking
                    // user becomes the approver, type is fixed at "1" and the raw EventKey is
                    // passed as stat.
                    String userName = xml.getString("FromUserName");
                    //单据审批传审批单号task_id
                    BillExamBean billExamBean = new BillExamBean();
                    billExamBean.setTask_id(taskId);
                    billExamBean.setType("1");
                    billExamBean.setStat(eventKey);
                    billExamBean.setUser_id(userName);
                    // Unlike the binding branch, this uses the server URL pattern from
                    // wxMpProperties rather than the injected serverUrl field.
                    String url = wxMpProperties.getServerUrl();
                    url = String.format(url, "BillExam.ihtm");
                    ServerResponseBean body = restTemplate.postForEntity(url, billExamBean, ServerResponseBean.class).getBody();
                    log.info("请求单据审核：{},结果{}", billExamBean, body);
                }

            }
        }
    }

    /**
     * Sends the binding result to the requester (fr_uid) as an article. The description is HTML
     * with the contact name and the status in a "highlight" div. The relay's reply is only logged.
     */
    public void sendButtonInteractionMessage(EstaBindBean estaBind, String status) {
        Articles articles = new Articles();
        articles.setTitle(estaBind.getEstName());
        articles.setDescription("<div>联系人：" + estaBind.getName() + "</div>" +
                "<div>关联共享人结果：</div>" +
                "<div class=\"highlight\">" + status + "</div>");
        articles.setTouser(estaBind.getFr_uid());
        Object body = restTemplate.postForEntity(qywxServerUrl + "/message/sendMessage", articles, Object.class).getBody();
        log.info("推送审核结果通知:{}", body);
    }

    /**
     * 企业微信配置时服务器验证
     * @param msgSignature
     * @param timestamp
     * @param nonce
     * @param echostr
     * @return
     * @throws AesException
     */
    @GetMapping("externalcontact")
    public String validateExternalcontact(@RequestParam("msg_signature") String msgSignature, @RequestParam("timestamp") String timestamp,
                                          @RequestParam("nonce") String nonce,
                                          @RequestParam("echostr") String echostr) throws AesException {
        log.info("自定义应用。。。。。。。。接收到来自微信服务器的externalcontact认证消息：[{}, {}, {}, {}]", msgSignature, timestamp, nonce, echostr);

        WXBizMsgCrypt wxcpt = new WXBizMsgCrypt(eToken, eEncodingAESKey, wxMpProperties.getCorpid());

        return wxcpt.VerifyURL(msgSignature, timestamp, nonce, echostr);
    }

    /**
     * 推送客户事件
     * @param msg_signature
     * @param timestamp
     * @param nonce
     * @param postData
     */
    @PostMapping("externalcontact")
    public void externalcontact(String msg_signature, String timestamp, String nonce, @RequestBody String postData) throws AesException {
        log.info("接收到来自微信服务器的externalcontact认证消息");

        WXBizMsgCrypt wxcpt=new WXBizMsgCrypt(eToken,eEncodingAESKey,wxMpProperties.getCorpid());
        String sMsg = wxcpt.DecryptMsg(msg_signature, timestamp, nonce, postData);

        JSONObject jsonObject = XML.toJSONObject(sMsg);

        JSONObject xml = jsonObject.getJSONObject("xml");
        // Unlike the custom-app handler, these reads assume the keys exist; org.json's getString
        // throws JSONException when MsgType or ChangeType is absent.
        String msgType = xml.getString("MsgType");
        log.info("externalcontact ：{}，msgType：{}", jsonObject, msgType);

        if ("event".equals(msgType)) {
            String event = xml.getString("Event");
            String changeType = xml.getString("ChangeType");

            if ("change_external_tag".equals(event) && !"shuffle".equals(changeType)) {
                String tagType = xml.getString("TagType");
                String id = xml.getString("Id");

                //id:199,事件:delete,标签类型：tag_group
                //id:199,事件:delete,标签类型：tag
                //id:123,事件:create,标签类型：tag_group
                //id:123,事件:create,标签类型：tag
                sendTagChangeType(id, tagType, changeType);
            } else if ("change_external_chat".equals(event)) {
                log.info("客户群事件,事件:{}", changeType);
            } else if ("change_external_contact".equals(event)) {
                String externalUserID = xml.getString("ExternalUserID");
                log.info("企业客户事件,事件:{},企业服务人员的UserID：{},外部联系人的userid：{}", changeType, xml.getString("UserID"), externalUserID);
                // 发送websocket通知
                webSocketServer.sendInfo(changeType,externalUserID);

            }
        }
    }

    /**
     * Maps the change type and tag type to a LabeChan type code, fills in ids and a name, and
     * posts it to the backend's LabeChan.ihtm. Deletes carry only the id, with no lookup. Creates
     * and updates first fetch the current name from the corp tag list API. Example: changeType
     * "update" with tagType "tag" yields "TAG_UPDA" and a lookup by tag_id.
     */
    private void sendTagChangeType(String id, String tagType, String changeType) {

        log.info("id:{},事件:{},标签类型：{}", id, changeType, tagType);

        LabeChan labeChan = new LabeChan();

        // 是否为删除标签或标签组
        if ("delete".equals(changeType)) {
            if ("tag_group".equals(tagType)) {
                labeChan.setType("GROU_DELE");
                // 标签组id
                labeChan.setGrou_id(id);
            } else {
                labeChan.setType("TAG_DELE");
                // 标签id
                labeChan.setTag_id(id);
            }
        } else {
            // 标签类型
            if ("tag_group".equals(tagType)) {
                // Any change type other than "create", such as "update", is treated as an update.
                if ("create".equals(changeType)) {
                    labeChan.setType("GROU_ADD");
                } else {
                    labeChan.setType("GROU_UPDA");
                }
            } else {
                if ("create".equals(changeType)) {
                    labeChan.setType("TAG_ADD");
                } else {
                    labeChan.setType("TAG_UPDA");
                }
            }

            String url = "https://qyapi.weixin.qq.com/cgi-bin/externalcontact/get_corp_tag_list?access_token=%s";

            // The access token comes from wxMpProperties; it is not fetched or refreshed here.
            url = String.format(url, wxMpProperties.getAccessToken());

            JSONObject json = new JSONObject();

            // 默认为标签id
            String key = "tag_id";

            // 如果为标签组类型
            if ("tag_group".equals(tagType)) {
                key = "group_id";
            }
            // Builds a body such as {"tag_id":["123"]}, or {"group_id":["123"]} for a group, so
            // the list call returns only the matching entries.
            json.putOpt(key, new String[]{id});

            TagResultBean tagResultBean = restTemplate.postForObject(url, json.toString(), TagResultBean.class);
            // If errmsg is not "ok", the lookup is skipped and LabeChan is posted with only its
            // type set.
            if (tagResultBean.getErrmsg().equals("ok")) {
                List<TagGroup> tagGroup = tagResultBean.getTag_group();
                for (TagGroup tag_group : tagGroup) {

                    // grou_id is written before any match test, so it always holds the group
                    // currently being scanned.
                    labeChan.setGrou_id(tag_group.getGroup_id());

                    // 判断是否为标签组信息
                    if (id.equals(tag_group.getGroup_id())) {
                        labeChan.setName(tag_group.getGroup_name());
                        break;
                    }

                    // 遍历标签组信息
                    for (TagBean tagBean : tag_group.getTag()) {
                        // 判断是否为标签信息
                        if (id.equals(tagBean.getId())) {
                            labeChan.setTag_id(tagBean.getId());
                            labeChan.setName(tagBean.getName());
                            // This break only leaves the inner tag loop; the outer loop goes on to
                            // the next group.
                            break;
                        }
                    }
                }
            }
        }

        try {
            // 如果为添加的标签信息将线程睡眠3秒
            if (labeChan.getType().equals("TAG_ADD")) {
                Thread.sleep(3000);
            }
            String url = wxMpProperties.getServerUrl();
            url = String.format(url, "LabeChan.ihtm");
            ServerResponseBean body = restTemplate.postForEntity(url, labeChan, ServerResponseBean.class).getBody();
            log.info("请求：{},结果{}", labeChan, body);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

}
