/*
 * Wires two interceptors into Spring MVC: the login interceptor guards the page routes, and the
 * image interceptor covers whatever path patterns the system.image property lists.
 */
package com.yk.qiyeweixinmp.config;

import com.yk.qiyeweixinmp.interceptor.ImageInterceptor;
import com.yk.qiyeweixinmp.interceptor.LoginInterceptor;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class MyMvcConfig implements WebMvcConfigurer {
    @Resource
    private LoginInterceptor loginInterceptor;
    @Resource
    private ImageInterceptor imageInterceptor;
    /**
     * Comma-separated path patterns, with the two upload patterns as the default; entries are used
     * verbatim, so spaces around a comma become part of a pattern.
     */
    @Value("${system.image:/upload2/**,/upload/**}")
    private String listImage;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(loginInterceptor)
                .addPathPatterns("/pageCustomer/**", "/page/**", "/pageScrm/**").excludePathPatterns("/pageCustomer/geocoding");
        registry.addInterceptor(imageInterceptor)
                .addPathPatterns(listImage.split(","));

    }
}
