/*
 * Passes one external-contact lookup through to the enterprise WeChat API, using the configured
 * access token, and returns its reply as a ResultBean.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.bean.ResultBean;
import com.yk.qiyeweixinmp.bean.WxMpProperties;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/page")
@Slf4j
@CrossOrigin
public class PageQueryController {
    @Resource
    private RestTemplate restTemplate;
    @Resource
    private WxMpProperties wxMpProperties;

    /**
     * 获取外部联系人信息
     * @param userId userid
     * @return resultBean
     */
    @GetMapping("/getCurExternalContact")
    public ResultBean getCurExternalContact(String userId) {
        // userId comes from the query parameter of that name and fills the external_userid slot;
        // the API's reply, including any error code, is returned as-is.
        String url = "https://qyapi.weixin.qq.com/cgi-bin/externalcontact/get?access_token=%s&external_userid=%s";
        url = String.format(url, wxMpProperties.getAccessToken(), userId);
        ResultBean resultBean = restTemplate.getForObject(url, ResultBean.class);
        log.info("userId:{},联系人信息：{}", userId, resultBean);
        return resultBean;
    }
}
