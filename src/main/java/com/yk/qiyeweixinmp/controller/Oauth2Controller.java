/*
 * Signs enterprise WeChat users in and sends them on to the page their request asked for.
 * qrConnect returns a QR login URL, and authorize redirects the browser to OAuth. The OAuth
 * callback lands on getuserinfo, which turns the code into a user id and user ticket. It then
 * fetches the user's detail with that ticket, posts a staff binding to the backend and stores the
 * user id in the session. Finally redirectByType picks the destination from the type parameter.
 * The session attribute "userid" is shared state: getSessionUser and the other controllers read
 * it, so this flow must run first.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.bean.ServerResponseBean;
import com.yk.qiyeweixinmp.bean.StafBind;
import com.yk.qiyeweixinmp.bean.TicketBean;
import com.yk.qiyeweixinmp.bean.Userdetail;
import com.yk.qiyeweixinmp.bean.Userinfo;
import com.yk.qiyeweixinmp.bean.WxMpProperties;
import com.yk.qiyeweixinmp.exception.ServiceException;
import com.yk.qiyeweixinmp.result.Result;
import com.yk.qiyeweixinmp.util.DESUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.HtmlUtils;

@RestController
@CrossOrigin(origins = "*", maxAge = 3600)
@Slf4j
public class Oauth2Controller {
    @Resource
    private RestTemplate restTemplate;
    @Resource
    private WxMpProperties wxMpProperties;
    /**
     * A String.format pattern whose %s slot takes a backend endpoint name such as StafBind.ihtm;
     * if the pattern has no %s, format returns it unchanged.
     */
    @Value("${qywx.serverUrl:123}")
    private String serverUrl;

    /**
     * Returns the login URL as text instead of redirecting, so the caller decides how to show the
     * QR code; state is always 1.
     */
    @GetMapping("/qrConnect")
    public String qrConnect(@RequestParam String redirectUri) {
        // Encoding keeps any ? and & inside redirectUri as part of the single redirect_uri value
        // instead of splitting the outer query.
        redirectUri = URLEncoder.encode(redirectUri, StandardCharsets.UTF_8);
        String url = "https://open.work.weixin.qq.com/wwopen/sso/qrConnect?appid=%s&agentid=%s&redirect_uri=%s&state=1";
        url = String.format(url,
                wxMpProperties.getCorpid(),
                wxMpProperties.getAgentId(),
                redirectUri);
        log.info("构造独立窗口登录二维码  redirectUri：{}； url:{}", redirectUri, url);
        return url;
    }

    @GetMapping("/authorize")
    public void authorize(HttpServletResponse response, HttpServletRequest request) throws Exception{
        // The incoming query string is forwarded verbatim, so parameters such as type and taskId
        // reach /getuserinfo; for example, /authorize?type=message&taskId=LOANIN_7 comes back as
        // /getuserinfo?type=message&taskId=LOANIN_7&code=….
        String redirectUri = wxMpProperties.getQywxServerUrl() + "/getuserinfo?" + request.getQueryString();
        String url = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=%s&redirect_uri=%s&response_type=code&scope=snsapi_privateinfo&agentid=%s&state=2#wechat_redirect";
        url = String.format(url,
                wxMpProperties.getCorpid(),
                URLEncoder.encode(redirectUri, StandardCharsets.UTF_8),
                wxMpProperties.getAgentId());
        log.info("redirectUri：{}； url:{},QueryString：{}", redirectUri, url, request.getQueryString());
        response.sendRedirect(url);
    }

    /**
     * code and type are required, so Spring rejects a callback missing either with 400 before this
     * body runs. Every failure branch below writes a short HTML message, closes the writer and
     * returns, so no redirect follows.
     */
    @GetMapping("/getuserinfo")
    public void getuserinfo(@RequestParam String code, @RequestParam String type, HttpServletResponse response, HttpServletRequest request) throws IOException {
        String url = "https://qyapi.weixin.qq.com/cgi-bin/user/getuserinfo?access_token=%s&code=%s";
        url = String.format(url, wxMpProperties.getAccessToken(), code);
        Userinfo userinfo = restTemplate.getForObject(url, Userinfo.class);
        log.info("code：{}；userinfo：{},type：{}", code, userinfo, type);
        response.setContentType("text/html;charset=utf-8");
        // A missing user id is reported with status 505, and this check runs before errcode is
        // examined.
        if (userinfo.getUserId() == null) {
            response.setStatus(505);
            response.getWriter().println("获取用户信息失败，请在企业微信允许");
            response.getWriter().close();
            return;
        }
        if (userinfo.getErrcode() != 0) {
            response.setStatus(200);
            response.getWriter().println("连接超时，请关闭窗口重新点击访问<br/><br/>");
            response.getWriter().println(userinfo.getErrmsg());
            response.getWriter().close();
            return;
        }
        // The detail lookup is a second call authorised by the user_ticket from the first
        // response, sent as a JSON body.
        TicketBean ticket = new TicketBean();
        ticket.setUser_ticket(userinfo.getUser_ticket());
        url = "https://qyapi.weixin.qq.com/cgi-bin/user/getuserdetail?access_token=%s";
        url = String.format(url, wxMpProperties.getAccessToken());
        Userdetail userdetail = restTemplate.postForObject(url, ticket, Userdetail.class);
        log.info("获取访问用户敏感信息：{}", userdetail);
        if (userdetail.getErrcode() != 0) {
            response.setStatus(200);
            response.getWriter().println(userdetail.getErrmsg());
            response.getWriter().close();
            return;
        }
        // Treats the literal text "null" the same as an absent mobile, so both stop the flow with
        // 505.
        if ("null".equals(userdetail.getMobile()) || userdetail.getMobile() == null) {
            response.setStatus(505);
            response.getWriter().println("获取手机号码失败，请在企业微信允许");
            response.getWriter().close();
            return;
        }
        StafBind stafBind = new StafBind();
        stafBind.setImg(userdetail.getAvatar());
        stafBind.setUser_id(userdetail.getUserid());
        stafBind.setPhon(userdetail.getMobile());
        // The binding is posted on every path that reaches here; its response is only logged and
        // never changes what the user sees.
        url = String.format(serverUrl, "StafBind.ihtm");
        // 发送请求
        ServerResponseBean body = restTemplate.postForEntity(url, stafBind, ServerResponseBean.class).getBody();
        log.info("员工绑定:,请求数据:{},body:{}", stafBind, body);
        if (userdetail.getUserid() == null) {
            response.setStatus(200);
            response.getWriter().println("获取用户失败，请在企业微信使用");
            response.getWriter().close();
            return;
        }
        // Must be set before redirecting, because the pages reached next call endpoints that read
        // "userid" from this session.
        request.getSession().setAttribute("userid", userdetail.getUserid());
        redirectByType(type, response, request, userdetail.getUserid());
    }

    /**
     * Maps type to a destination. busiList and finaList are hash routes under the front-end base
     * URL, and customer is a relative page. serverHome and server involve the backend, message
     * parses taskId, and anything else gets 501.
     */
    private void redirectByType(String type, HttpServletResponse response, HttpServletRequest request, String userid) throws IOException {
        response.setContentType("text/html;charset=utf-8");
        if ("busiList".equals(type)) {
            String url = wxMpProperties.getQywxServerUrl();
            url = url + "/#/busiList";
            response.sendRedirect(url);
        } else if ("finaList".equals(type)) {
            String url = wxMpProperties.getQywxServerUrl();
            url = url + "/#/finaList";
            response.sendRedirect(url);
        } else if ("customer".equals(type)) {
            String url = "./customer/customer.html";
            response.sendRedirect(url);
        } else if ("serverHome".equals(type)) {
            // The whole backend Auth URL, carrying the DES-encrypted user id, becomes the query
            // string of gly.html, e.g. base + "/gly.html?" + formatted Auth.ihtm URL.
            String url = String.format(wxMpProperties.getServerUrl(), "Auth.ihtm?user_id=" + DESUtil.encrypt(userid));
            url = wxMpProperties.getQywxServerUrl() + "/gly.html?" + url;
            log.info("重定向。。。。:{}", url);
            response.sendRedirect(url);
        } else if ("server".equals(type)) {
            // Unlike serverHome, the user id is sent in plain form; a stat of "OK" redirects to
            // "./", anything else shows errMsg with status 201.
            String url = String.format(wxMpProperties.getServerUrl(), "StafChec.ihtm?user_id=" + userid);
            ServerResponseBean errBean = restTemplate.getForObject(url, ServerResponseBean.class);
            log.info("serverResponseBean：{}", errBean);
            if ("OK".equals(errBean.getStat())) {
                url = "./";
                response.sendRedirect(url);
                return;
            }
            response.setStatus(201);
            response.getWriter().println(" <meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=0\"><center>");
            response.getWriter().println(errBean.getErrMsg());
            response.getWriter().close();
        } else if ("message".equals(type)) {
            // An absent taskId becomes "", which splits to a single element and takes the error
            // branch. "LOANIN_42" goes to /#/loanInPage?id=42, "audit_9" goes to /#/audit?id=9,
            // and for "a_b_c" only "a" and "b" are used.
            String taskId = Objects.toString(request.getParameter("taskId"), "");
            String[] s = taskId.split("_");
            if (s.length < 2) {
                // taskId comes from the request, so it is HTML-escaped before being echoed into
                // the page.
                response.getWriter().println("url有误" + HtmlUtils.htmlEscape(taskId));
                response.getWriter().close();
            } else {
                String url = wxMpProperties.getQywxServerUrl();
                if ("LOANIN".equals(s[0])) {
                    url = url + "/#/loanInPage?id=" + s[1];
                } else if ("LOANOUT".equals(s[0])) {
                    url = url + "/#/loanOutPage?id=" + s[1];
                } else {
                    url = url + "/#/" + s[0] + "?id=" + s[1];
                }
                response.sendRedirect(url);
            }
        } else {
            response.setStatus(501);
            response.setHeader("viewport", "width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, viewport-fit=cover");
            response.getWriter().println("非法请求");
            response.getWriter().close();
        }
    }

    /**
     * Returns the session user id set by getuserinfo; without it a ServiceException is thrown
     * telling the user to reopen from the workbench.
     */
    @GetMapping("/getSessionUser")
    public Result getUser(HttpServletRequest request) {
        String userid = (String) request.getSession().getAttribute("userid");
        if (userid == null) {
            throw new ServiceException("获取用户userid有误,请重新点击工作台");
        }
        return Result.ok(userid);
    }
}
