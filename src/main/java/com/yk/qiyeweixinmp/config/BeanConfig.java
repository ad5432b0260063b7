/*
 * Supplies the RestTemplate shared by properties, controllers and tests, and the exporter that
 * registers @ServerEndpoint classes.
 */
package com.yk.qiyeweixinmp.config;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

@Configuration
public class BeanConfig {

    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder) {
        // Built from Spring Boot's builder so that the configured message converters and
        // customizers apply.
        return builder.build();
    }

    /**
     * 注册 @ServerEndpoint 注解的 WebSocketServer
     */
    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }
}
