/*
 * Boots the whole application as its main method would, with an extra plain HTTP connector
 * enabled. It then signs in to the configuration API over real HTTP and asks that API to restart.
 * The test passes once the context it started reports inactive. Ports are 0 so that every
 * connector binds a free port.
 */
package com.yk.qiyeweixinmp;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;

/**
 * Starts the application as its main method does, since a restart closes the context it runs in.
 */
class ApplicationTest {

    @Test
    void startsASecondHttpConnectorAndRestartsOnRequest() throws Exception {
        WebTestBase.restoreConfig();
        // Set as a system property so the main connector also takes a free port, while the extra
        // connector gets its port from the arguments.
        System.setProperty("server.port", "0");
        ServletWebServerApplicationContext context = (ServletWebServerApplicationContext) SpringApplication.run(
                QiyeweixinMpApplication.class, "--server.http.enabled=true", "--server.http.port=0");
        TomcatWebServer webServer = (TomcatWebServer) context.getWebServer();
        // Two connectors: the main one plus the one switched on by server.http.enabled.
        assertThat(webServer.getTomcat().getService().findConnectors()).hasSize(2);

        String base = "http://localhost:" + webServer.getPort() + "/api/config/";
        // The cookie manager keeps the session cookie, so login, loginVerify and restart all run
        // in one server session.
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // login and loginVerify share the value rs12, and restart is sent only after both have
        // run.
        http.send(HttpRequest.newBuilder(URI.create(base + "login?random=rs12&type=login")).header("token", "YOUR_LOGIN_TOKEN").build(),
                HttpResponse.BodyHandlers.ofString());
        http.send(HttpRequest.newBuilder(URI.create(base + "loginVerify?pass=rs12")).build(), HttpResponse.BodyHandlers.ofString());
        HttpResponse<String> restart = http.send(HttpRequest.newBuilder(URI.create(base + "restart"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(restart.statusCode()).isEqualTo(200);
        // The reply arrives before shutdown ends, so the test polls up to 100 times at 100 ms
        // each, about ten seconds.
        for (int i = 0; i < 100 && context.isActive(); i++) {
            Thread.sleep(100);
        }
        assertThat(context.isActive()).isFalse();
    }
}
