/*
 * Boots the Spring application with scheduling enabled and supplies its embedded Tomcat factory.
 * When server.http.enabled is true, the factory gets one extra plain connector on
 * server.http.port, so the server listens on that port as well as on the one Spring sets from its
 * usual server settings.
 */
package com.yk.qiyeweixinmp;

import org.apache.catalina.connector.Connector;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Spring Boot 启动类
 */
@EnableScheduling
@SpringBootApplication
public class QiyeweixinMpApplication {

	@Value("${server.http.enabled:false}")
	private boolean enabled;

	@Value("${server.http.port:80}")
	private int port;

	public static void main(String[] args) {
		SpringApplication.run(QiyeweixinMpApplication.class, args);
	}

	@Bean
	public ServletWebServerFactory servletContainer() {
		TomcatServletWebServerFactory tomcat = new TomcatServletWebServerFactory();
		// The flag defaults to false, so only the main connector runs unless the property is set
		// to true.
		if (enabled) {
			tomcat.addAdditionalTomcatConnectors(createStandardConnector());
		}
		return tomcat;
	}

	private Connector createStandardConnector() {
		Connector connector = new Connector(TomcatServletWebServerFactory.DEFAULT_PROTOCOL);
		connector.setPort(port);
		return connector;
	}
}
