/*
 * Proxies front-end calls to the backend addressed by the serverUrl pattern, always acting as the
 * session user set during sign-in. getUserid supplies that identity and throws ServiceException
 * when the session has none. backendUrl validates the requested endpoint name before formatting it
 * in. GET calls rebuild the query string around the session user id. The POST calls overwrite
 * user_id in the body, and postServerData alone sends form fields rather than JSON.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.bean.RequestData;
import com.yk.qiyeweixinmp.bean.RequestSaveData;
import com.yk.qiyeweixinmp.bean.ServerResponseBean;
import com.yk.qiyeweixinmp.bean.StafBind;
import com.yk.qiyeweixinmp.exception.ServiceException;
import com.yk.qiyeweixinmp.util.PostUtil;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/pageScrm")
@Slf4j
@CrossOrigin
public class PageScrmQueryController {
    @Resource
    private RestTemplate restTemplate;
    @Value("${qywx.serverUrl:123}")
    private String serverUrl;

    private static String getUserid(HttpServletRequest request) {
        String userid = (String) request.getSession().getAttribute("userid");
        if (userid == null) {
            throw new ServiceException("获取用户userid有误,请重新点击工作台");
        }
        return userid;
    }

    /**
     * For query "path=StafList.ihtm&user_id=x&page=2" with session user u1, the upstream query
     * becomes "user_id=u1&path=StafList.ihtm&page=2", so path is forwarded too.
     */
    public Object getFromBackend(HttpServletRequest request, String path) {
        String queryString = request.getQueryString();
        String user_id = getUserid(request);
        if (queryString == null) {
            queryString = "";
        }
        // 只转发会话用户的 user_id；查询串已编码，以 URI 传入，不再二次编码
        StringBuilder query = new StringBuilder("user_id=" + URLEncoder.encode(user_id, StandardCharsets.UTF_8));
        for (String param : queryString.split("&")) {
            // Parameter names are compared after decoding, so an encoded user%5Fid is dropped as
            // well; split with limit 2 yields the name even when a segment has no "=". Empty
            // segments from "a&&b" are skipped.
            if (!param.isEmpty() && !URLDecoder.decode(param.split("=", 2)[0], StandardCharsets.UTF_8).equals("user_id")) {
                query.append('&').append(param);
            }
        }
        // URI.create throws IllegalArgumentException if the assembled string contains characters
        // that are illegal in a URI.
        return restTemplate.getForObject(URI.create(backendUrl(path) + "?" + query), Object.class);
    }

    /**
     * 后台接口路径只能在 serverUrl 的目录之内，如 StafList.ihtm
     */
    private String backendUrl(String path) {
        // The pattern allows only word characters, dots, slashes and hyphens. "StafList.ihtm"
        // passes, while "../x", "a?b=1" and null are rejected.
        if (path == null || !path.matches("[\\w./-]+") || path.contains("..")) {
            throw new ServiceException("请求路径有误");
        }
        return String.format(serverUrl, path);
    }

    /**
     * 解绑功能：解绑会话中的用户
     * @param request 请求
     * @return Object
     */
    @GetMapping(value = "/getStafUnBind")
    public Object stafUnBind(HttpServletRequest request) {
        // The fixed endpoint name bypasses backendUrl; only user_id is sent, taken from the
        // session.
        StafBind stafBind = new StafBind();
        stafBind.setUser_id(getUserid(request));
        String url = String.format(serverUrl, "StafUnBind.ihtm");
        // 发送请求
        ServerResponseBean body = restTemplate.postForEntity(url, stafBind, ServerResponseBean.class).getBody();
        log.info("解绑请求：{},结果：{}", url, body);
        return body;
    }

    @GetMapping("/getServerData")
    public Object getServerData(HttpServletRequest request, String path) {
        return getFromBackend(request, path);
    }

    /**
     * 以表单形式转发请求数据
     * @param request 请求
     * @param requestData {@link RequestData}
     * @return object
     */
    @PostMapping("/postServerData")
    public Object postServerData(HttpServletRequest request, @RequestBody RequestData requestData) {
        // The path is checked before the session, so a bad path is reported even when no user is
        // signed in.
        String url = backendUrl(requestData.getPath());
        requestData.setUser_id(getUserid(request));
        // A MultiValueMap body makes RestTemplate send form data rather than JSON.
        MultiValueMap<String, Object> form = PostUtil.obj2Map(requestData);
        ServerResponseBean body = restTemplate.postForEntity(url, form, ServerResponseBean.class).getBody();
        log.info("请求:{},body:{}", form, body);
        return body;
    }

    /**
     * 转发请求数据
     *
     * @param request     {@link HttpServletRequest}
     * @param requestData 请求数据
     * @return object
     */
    @PostMapping("/postServer")
    public Object postServer(HttpServletRequest request, @RequestBody RequestData requestData) {
        String url = backendUrl(requestData.getPath());
        requestData.setUser_id(getUserid(request));
        // The same validation and user override apply, but the body is serialised as JSON.
        ServerResponseBean body = restTemplate.postForEntity(url, requestData, ServerResponseBean.class).getBody();
        log.info("请求:{},body:{}", requestData, body);
        return body;
    }

    /**
     * 添加或修改
     * @param request 请求
     * @param requestData {@link RequestSaveData}
     * @return Object
     */
    @PostMapping("/postAddServer")
    public Object postAddServer(HttpServletRequest request, @RequestBody RequestSaveData requestData) {
        // Identical to postServer except that it accepts RequestSaveData.
        String url = backendUrl(requestData.getPath());
        requestData.setUser_id(getUserid(request));
        ServerResponseBean body = restTemplate.postForEntity(url, requestData, ServerResponseBean.class).getBody();
        log.info("请求addUpd:{},body:{}", requestData, body);
        return body;
    }
}
