/*
 * Relays messages from this service to the WeCom message API. Each endpoint first fetches a fresh
 * app access token through WxMpProperties, then posts the request with RestTemplate. It logs both
 * the request and the reply and returns WeCom's reply unchanged as untyped JSON, so callers must
 * read errcode themselves. Two HTTP calls are made per request: the token call first, then the
 * send or update.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.bean.Articles;
import com.yk.qiyeweixinmp.bean.UpdateTemplateCard;
import com.yk.qiyeweixinmp.bean.WxMpProperties;

import java.util.Map;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/message")
@Slf4j
public class MessageController {
    @Resource
    private RestTemplate restTemplate;
    @Resource
    private WxMpProperties wxMpProperties;

    /**
     * 以自建应用发送文本卡片消息
     * @param articles {@link Articles}
     * @return 企业微信返回结果
     */
    @PostMapping("/sendMessage")
    public Object sendMessage(@RequestBody Articles articles) {
        // Map.of rejects null values, so a title or description sent explicitly as JSON null
        // throws before any call is made; the card always links to this service's public address.
        Map<String, Object> textcard = Map.of("title", articles.getTitle(),
                "description", articles.getDescription(),
                "url", wxMpProperties.getQywxServerUrl());
        // agentid comes from configuration, never from the body; if it is not configured it is
        // null and Map.of throws here.
        Map<String, Object> message = Map.of("touser", articles.getTouser(),
                "msgtype", "textcard",
                "agentid", wxMpProperties.getAgentId(),
                "textcard", textcard);
        String url = "https://qyapi.weixin.qq.com/cgi-bin/message/send?access_token=%s";
        // The token is fetched on every request; if the fetch yields null, the URL carries the
        // text null.
        url = String.format(url, wxMpProperties.getAccessToken());
        Object forObject = restTemplate.postForObject(url, message, Object.class);
        log.info("发送文本卡片{}，发送结果：{}", message, forObject);
        return forObject;
    }

    /**
     * 更新模板卡片按钮
     * @param updateTemplateCard {@link UpdateTemplateCard}
     * @return 企业微信返回结果
     */
    @PostMapping("/updateTemplateCard")
    public Object updateTemplateCard(@RequestBody UpdateTemplateCard updateTemplateCard) {
        // Any agentid in the body is replaced, so the update always goes out under the configured
        // app.
        updateTemplateCard.setAgentid(wxMpProperties.getAgentId());
        String url = "https://qyapi.weixin.qq.com/cgi-bin/message/update_template_card?access_token=%s";
        url = String.format(url, wxMpProperties.getAccessToken());
        Object forObject = restTemplate.postForObject(url, updateTemplateCard, Object.class);
        log.info("更新模板卡片{}，结果：{}", updateTemplateCard, forObject);
        return forObject;
    }
}
