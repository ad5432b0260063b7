/*
 * Binds the qywx.* settings and turns the two secrets into WeCom access tokens. Both getters run
 * the same private fetch with corpid and the matching secret. Each call makes a fresh gettoken
 * request and nothing is cached, so every endpoint that needs a token pays one extra HTTP round
 * trip. The RestTemplate is injected, so tokens can be fetched only after the bean is wired.
 */
package com.yk.qiyeweixinmp.bean;

import java.util.Map;

import javax.annotation.Resource;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 企业微信配置（qywx.*）
 */
@Data
@Component
@ConfigurationProperties(prefix = "qywx")
public class WxMpProperties {

    /**
     * Filled with corpid first and corpsecret second.
     */
    private static final String TOKEN_URL = "https://qyapi.weixin.qq.com/cgi-bin/gettoken?corpid=%s&corpsecret=%s";

    @Resource
    private RestTemplate restTemplate;

    // 企业ID
    private String corpid = "";

    // 自建应用ID
    private Integer agentId;

    // 自建应用密钥
    private String secret = "";

    // 客户联系密钥
    private String externalcontactSecret = "";

    // 业务后台地址模板，如 http://host:8086/workWx/%s
    private String serverUrl = "";

    // 本服务对外地址
    private String qywxServerUrl = "";

    /**
     * 自建应用的 access_token
     */
    public String getAccessToken() {
        return getToken(secret);
    }

    /**
     * 客户联系的 access_token
     */
    public String getExternalcontactAccessToken() {
        return getToken(externalcontactSecret);
    }

    private String getToken(String corpsecret) {
        // Returns null when the body is empty or has no access_token key, as in a WeCom error
        // reply; callers that format the result into a URL then send the text null.
        Map<?, ?> token = restTemplate.getForObject(String.format(TOKEN_URL, corpid, corpsecret), Map.class);
        return token == null ? null : (String) token.get("access_token");
    }
}
