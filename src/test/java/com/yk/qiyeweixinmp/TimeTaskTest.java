/*
 * These tests cover the certificate renewal timer, TimeTask. The SslClient bean is replaced with a
 * Mockito mock, and TimeTask is spied so that its restart can be stubbed out. The property source
 * turns on domain renewal with certificate old-1 and points the key store at conf/current.pfx. The
 * static block makes that store valid for a single day before the Spring context starts, so the
 * task sees it as near expiry. Downloaded certificates arrive as a base64 zip, and the task
 * installs them into conf and application.yml.
 */
package com.yk.qiyeweixinmp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.tencentcloudapi.ssl.v20191205.SslClient;
import com.tencentcloudapi.ssl.v20191205.models.DescribeCertificateResponse;
import com.tencentcloudapi.ssl.v20191205.models.DownloadCertificateResponse;
import com.yk.qiyeweixinmp.timer.TimeTask;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.http.MediaType;
import org.springframework.test.context.TestPropertySource;
import org.yaml.snakeyaml.Yaml;

/**
 * ssl.enabled is false, so the test server runs plain HTTP even though key-store points at the
 * short-lived store.
 */
@TestPropertySource(properties = {"server.ssl.domain.enabled=true", "server.ssl.domain.certificateId=old-1",
        "server.ssl.enabled=false", "server.ssl.key-store=conf/current.pfx", "server.ssl.key-store-password=pass-1"})
class TimeTaskTest extends WebTestBase {

    static {
        try {
            // This runs when the class is initialised, after WebTestBase's static block has
            // created conf and before Spring reads the key-store property.
            keystore("current", "pass-1", "-validity", "1");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @MockBean
    private SslClient sslClient;
    @SpyBean
    private TimeTask timeTask;

    @Test
    void certificateNearExpiryIsDownloadedAndInstalled() throws Exception {
        // keystore has just written conf/cert.qywx.test.pfx. It is deleted below, so the file
        // compared at the end can only be the one the task installed.
        byte[] pfx = Files.readAllBytes(keystore("cert.qywx.test", "pass-2", "-validity", "90"));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The zip mimics the download's layout: an IIS folder holding the pfx and keystorePass.txt
        // with its password.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("IIS/"));
            out.putNextEntry(new ZipEntry("IIS/cert.qywx.test.pfx"));
            out.write(pfx);
            out.putNextEntry(new ZipEntry("IIS/keystorePass.txt"));
            out.write("pass-2".getBytes());
        }
        DescribeCertificateResponse described = new DescribeCertificateResponse();
        described.setStatus(1L);
        // Status 1 is returned only for the new id new-2, which the domain's getCertificateId
        // answers below.
        when(sslClient.DescribeCertificate(argThat(r -> "new-2".equals(r.getCertificateId())))).thenReturn(described);
        DownloadCertificateResponse download = new DownloadCertificateResponse();
        download.setContent(Base64.getEncoder().encodeToString(zip.toByteArray()));
        when(sslClient.DownloadCertificate(argThat(r -> "new-2".equals(r.getCertificateId())))).thenReturn(download);
        // Without this stub the spy would run the real restart while the test is still running.
        doNothing().when(timeTask).restart();
        server.expect(requestTo("https://cert.qywx.test/getCertificateId")).andRespond(withSuccess("new-2", MediaType.TEXT_PLAIN));
        Files.delete(Path.of("conf", "cert.qywx.test.pfx"));
        try {
            timeTask.notAfter();
            // After renewal, application.yml must carry the new password and certificate id, and
            // conf must hold the downloaded pfx byte for byte.
            Map<String, Map<String, Map<String, Object>>> yml = new Yaml().load(Files.readString(Path.of("application.yml")));
            Map<String, Object> ssl = yml.get("server").get("ssl");
            assertThat(ssl.get("key-store-password")).isEqualTo("pass-2");
            assertThat(((Map<?, ?>) ssl.get("domain")).get("certificateId")).isEqualTo("new-2");
            assertThat(Files.readAllBytes(Path.of("conf", "cert.qywx.test.pfx"))).isEqualTo(pfx);
            verify(timeTask).restart();
        } finally {
            restoreConfig();
        }
    }

    @Test
    void failedApplicationIsNotAwaited() throws Exception {
        DescribeCertificateResponse described = new DescribeCertificateResponse();
        // With status 2, downloadFile must return within five seconds and never download.
        // assertTimeoutPreemptively runs it on another thread and aborts it if it waits longer.
        described.setStatus(2L);
        when(sslClient.DescribeCertificate(any())).thenReturn(described);
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> timeTask.downloadFile());
        verify(sslClient, never()).DownloadCertificate(any());
    }
}
