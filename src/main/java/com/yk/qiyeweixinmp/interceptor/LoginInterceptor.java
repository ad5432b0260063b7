/*
 * Guards page endpoints by requiring a userid in the HTTP session before the handler runs.
 */
package com.yk.qiyeweixinmp.interceptor;

import com.yk.qiyeweixinmp.exception.ServiceException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 页面接口登录拦截：会话中须有 /getuserinfo 设置的 userid
 */
@Component
public class LoginInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // getSession() creates a session when none exists, so a first visit reaches this check and
        // is refused rather than failing on null.
        if (request.getSession().getAttribute("userid") == null) {
            // The status is set before throwing, so the error reply keeps 401.
            response.setStatus(401);
            throw new ServiceException("获取用户userid有误,请重新点击工作台");
        }
        return true;
    }
}
