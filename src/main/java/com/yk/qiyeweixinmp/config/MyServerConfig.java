/*
 * Puts the server login interceptor in front of every /api/config route except the two login
 * endpoints, which must stay reachable so a client can finish the login handshake before the
 * interceptor applies.
 */
package com.yk.qiyeweixinmp.config;

import com.yk.qiyeweixinmp.interceptor.LoginServerInterceptor;

import javax.annotation.Resource;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class MyServerConfig implements WebMvcConfigurer {
    @Resource
    private LoginServerInterceptor loginServerInterceptor;
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(loginServerInterceptor).addPathPatterns("/api/config/**")
                .excludePathPatterns("/api/config/login", "/api/config/loginVerify");
    }
}
