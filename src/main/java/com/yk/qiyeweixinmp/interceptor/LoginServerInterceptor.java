/*
 * Lets a request through only when the session holds a pass attribute; otherwise it sets status
 * 401 and throws ServiceException, which the global handler turns into a failure Result.
 */
package com.yk.qiyeweixinmp.interceptor;

import com.yk.qiyeweixinmp.exception.ServiceException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class LoginServerInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(LoginServerInterceptor.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // getSession() creates a session when none exists, so a first request reaches the null
        // check instead of failing here.
        Object loginUser = request.getSession().getAttribute("pass");
        System.out.println(".........".concat(loginUser+""));

        if (loginUser == null) {
            response.setStatus(401);
            throw new ServiceException("登录失败");
        }

        return true;
    }
}
