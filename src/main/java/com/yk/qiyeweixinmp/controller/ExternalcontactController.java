/*
 * Thin proxy to the WeCom external-contact API at qyapi.weixin.qq.com. Each endpoint puts an
 * access token from WxMpProperties into the query string, forwards the body or parameter
 * unchanged, logs, and returns the remote reply. Tag listing and contact lookup use
 * getAccessToken, while tag add, edit and delete use getExternalcontactAccessToken, so both tokens
 * must be valid for the full set to work.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.bean.CorpTag;
import com.yk.qiyeweixinmp.bean.EditTag;
import com.yk.qiyeweixinmp.bean.ResultBean;
import com.yk.qiyeweixinmp.bean.WxMpProperties;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/externalcontact")
@CrossOrigin
public class ExternalcontactController {
    private static final Logger log = LoggerFactory.getLogger(ExternalcontactController.class);
    @Resource
    private RestTemplate restTemplate;
    @Resource
    private WxMpProperties wxMpProperties;

    @PostMapping("/corpTag/list")
    public Object corpTagList(@RequestBody Object obj) {
        String url = "https://qyapi.weixin.qq.com/cgi-bin/externalcontact/get_corp_tag_list?access_token=%s";
        url = String.format(url, wxMpProperties.getAccessToken());
        Object result = restTemplate.postForObject(url, obj, Object.class);
        log.info("{},{}", obj, result);
        return result;
    }

    @PostMapping("/corpTag/add")
    public ResultBean add(@RequestBody CorpTag corpTag) {
        String url = "https://qyapi.weixin.qq.com/cgi-bin/externalcontact/add_corp_tag?access_token=%s";
        url = String.format(url, wxMpProperties.getExternalcontactAccessToken());
        // Errors reported inside the remote reply are returned to the caller in ResultBean rather
        // than raised; with RestTemplate's default error handling, only HTTP-level failures throw.
        ResultBean result = restTemplate.postForObject(url, corpTag, ResultBean.class);
        log.info("添加标签：{}，结果:{}", corpTag, result);
        return result;
    }

    @PostMapping("/corpTag/edit")
    public ResultBean edit(@RequestBody EditTag editTag) {
        String url = "https://qyapi.weixin.qq.com/cgi-bin/externalcontact/edit_corp_tag?access_token=%s";
        url = String.format(url, wxMpProperties.getExternalcontactAccessToken());
        ResultBean result = restTemplate.postForObject(url, editTag, ResultBean.class);
        log.info("编辑标签：{}，结果:{}", editTag, result);
        return result;
    }

    @PostMapping("/corpTag/del")
    public ResultBean del(@RequestBody Object obj) {
        String url = "https://qyapi.weixin.qq.com/cgi-bin/externalcontact/del_corp_tag?access_token=%s";
        url = String.format(url, wxMpProperties.getExternalcontactAccessToken());
        ResultBean result = restTemplate.postForObject(url, obj, ResultBean.class);
        log.info("删除标签：{}，结果:{}", obj, result);
        return result;
    }

    @GetMapping("/get")
    public Object getExternalContact(String externalUserid) {
        String url = "https://qyapi.weixin.qq.com/cgi-bin/externalcontact/get?access_token=%s&external_userid=%s";
        // externalUserid is inserted without URL encoding; a missing parameter becomes the text
        // null in the query.
        url = String.format(url, wxMpProperties.getAccessToken(), externalUserid);
        return restTemplate.getForObject(url, Object.class);
    }
}
