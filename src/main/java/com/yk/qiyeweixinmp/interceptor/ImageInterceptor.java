/*
 * Redirects every request it intercepts to the proxy server, keeping the original request URI and
 * never passing the request on to a handler.
 */
package com.yk.qiyeweixinmp.interceptor;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class ImageInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(ImageInterceptor.class);

    @Value("${qywx.proxyServerUrl:http://203.0.113.10:8086/}")
    String serverPath;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        // 重定向到代理服务器
        serverPath = serverPath.replace("/workWx/%s", "");
        response.sendRedirect(serverPath + request.getRequestURI());
        return false;
    }

}
