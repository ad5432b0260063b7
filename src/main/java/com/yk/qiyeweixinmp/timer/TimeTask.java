/*
 * Renews the server's TLS certificate through the cloud SSL client and restarts the application on
 * the new keystore. The daily check reads the local PKCS12 keystore. When fewer than three days
 * remain, it either applies for a new certificate or downloads the one whose ID the running domain
 * reports. The download path polls the certificate status, writes the returned base64 zip under
 * ./conf and extracts the IIS files. It then copies the domain's .pfx up, rewrites
 * ./application.yml with the new password and ID, and restarts the Spring context. The mutable
 * certificateId field carries the current ID through every step.
 */
package com.yk.qiyeweixinmp.timer;

import com.tencentcloudapi.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.ssl.v20191205.SslClient;
import com.tencentcloudapi.ssl.v20191205.models.ApplyCertificateRequest;
import com.tencentcloudapi.ssl.v20191205.models.ApplyCertificateResponse;
import com.tencentcloudapi.ssl.v20191205.models.DescribeCertificateRequest;
import com.tencentcloudapi.ssl.v20191205.models.DescribeCertificateResponse;
import com.tencentcloudapi.ssl.v20191205.models.DownloadCertificateRequest;
import com.tencentcloudapi.ssl.v20191205.models.DownloadCertificateResponse;
import com.yk.qiyeweixinmp.QiyeweixinMpApplication;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

@Component
@ConditionalOnProperty(name = "server.ssl.domain.enabled", havingValue = "true")
public class TimeTask {

    private static final Logger log = LoggerFactory.getLogger(TimeTask.class);

    /**
     * Relative to the working directory; setCertificateId and replaceAndRestart both load and
     * overwrite this YAML file.
     */
    final String filePath = "./application.yml";
    //域名
    @Value("${server.ssl.domain.name:123}")
    private String domainName;
    //密钥
    @Value("${server.ssl.key-store-password:123}")
    private String password;
    //证书本地位置
    @Value("${server.ssl.key-store:123}")
    private String filePathStore;
    /**
     * The literal 123 default marks an unset ID; dvAuth and the remote lookup replace the field at
     * runtime.
     */
    @Value("${server.ssl.domain.certificateId:123}")
    private String certificateId;
    /**
     * When false, the expiry branch downloads the stored ID directly instead of asking the domain;
     * setCertificateId writes false after an application, and replaceAndRestart writes true again.
     */
    @Value("${server.ssl.domain.isDownload:true}")
    private boolean isDownload;
    @Resource
    private RestTemplate restTemplate;

    @Resource
    private SslClient sslClient;

    @Resource
    private ConfigurableApplicationContext context;

    //http/https
    @Value("${server.ssl.domain.wxAgr:https}")
    private String wxAgr;

    //2点执行证书检查任务
    @Scheduled(cron = "0 0 2 * * ?")
    public void flush() {
        // 123 is the @Value default, meaning server.ssl.domain.certificateId was never configured,
        // so there is nothing to renew or download.
        if (certificateId.equals("123")) {
            log.warn("证书定时器异常：证书id为空");
            return;
        }
        notAfter();
    }

    //查询过期时间
    public void notAfter() {
        try (FileInputStream in = new FileInputStream(filePathStore)) {
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            keystore.load(in, password.toCharArray());
            // Only the first alias is examined, so the server certificate must be the keystore's
            // first entry.
            X509Certificate cert = (X509Certificate) keystore.getCertificate(keystore.aliases().nextElement());
            Date notAfter = cert.getNotAfter();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            int nowData = Integer.parseInt(sdf.format(new Date()));
            int afterData = Integer.parseInt(sdf.format(notAfter));
            in.close();
            // Both dates are cut to yyyyMMdd and parsed back, so the count is in whole calendar
            // days; a certificate expiring two days from today gives 2, which is below 3 and
            // triggers renewal.
            long daysLeft = ChronoUnit.DAYS.between(
                    LocalDate.parse(String.valueOf(nowData), DateTimeFormatter.BASIC_ISO_DATE),
                    LocalDate.parse(String.valueOf(afterData), DateTimeFormatter.BASIC_ISO_DATE));
            // An already expired certificate gives a negative count and also lands in this branch.
            if (daysLeft < 3) {
                log.info("证书定时器临近过期：{},过期时间：{}", certificateId, afterData);
                //如果需要下载，同步拉取修改文件和条件再重启
                if (isDownload) {
                    String wxCertificateId = getWxCertificateId();
                    // An unreachable domain (the 123 fallback) or a matching ID means no newer
                    // certificate is known, so a fresh one is requested; a different ID is adopted
                    // and downloaded.
                    if (wxCertificateId.equals("123") || wxCertificateId.equals(certificateId)) {
                        log.info("申请证书:{}", certificateId);
                        dvAuth();
                    } else {
                        certificateId = wxCertificateId;
                        log.info("不同，获取微信的证书ID:{}", certificateId);
                        downloadFile();
                    }
                } else {
                    log.info("执行未下载证书ID:{}", certificateId);
                    downloadFile();
                }
            }
        } catch (Exception e) {
            log.error("证书定时器异常：{}", e.getMessage());
        }
    }

    //获取微信端证书id
    public String getWxCertificateId() {
        try {
            // Asks the server running at this domain, over the configured scheme, for the
            // certificate ID it holds; any failure maps to 123 so the caller treats it like an
            // unset ID.
            return restTemplate.getForObject(wxAgr + "://" + domainName + "/getCertificateId", String.class);
        } catch (Exception e) {
            log.error("没同步更新getCertificateId：{}", e.getMessage());
            return "123";
        }

    }

    //提交证书申请
    public void dvAuth() {
        try {
            // 实例化一个请求对象,每个接口都会对应一个request对象
            ApplyCertificateRequest req = new ApplyCertificateRequest();

            //自动DNS验证
            req.setDvAuthMethod("DNS_AUTO");
            //域名
            req.setDomainName(domainName);
            // Passes the current certificate ID into the request as the old certificate.
            req.setOldCertificateId(certificateId);
            req.setDeleteDnsAutoRecord(true);

            ApplyCertificateResponse resp = sslClient.ApplyCertificate(req);

            // The new ID is kept in the field and persisted with isDownload false before
            // downloading, so after a restart during the wait the next check downloads that
            // pending certificate.
            certificateId = resp.getCertificateId();
            setCertificateId();
            log.info("证书ID:{}", certificateId);
            // Gives the new application ten seconds before the first status query.
            Thread.sleep(10 * 1000);
            downloadFile();
        } catch (TencentCloudSDKException e) {
            log.error("提交证书申请失败：{}", e.getMessage());
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    //下载证书文件
    public void downloadFile() {
        DescribeCertificateRequest req = new DescribeCertificateRequest();
        req.setCertificateId(certificateId);
        // 返回的resp是一个DescribeCertificateResponse的实例，与请求对象对应
        DescribeCertificateResponse resp;
        try {
            // SDK failures from the status query propagate as RuntimeException, whereas a failed
            // download below is only logged.
            resp = sslClient.DescribeCertificate(req);
        } catch (TencentCloudSDKException e) {
            throw new RuntimeException(e);
        }

        // Status 1 is treated as issued. A failed, expired, cancelled or revoked status (2, 3, 6, 7,
        // 9, 10, 12) never becomes 1, so it is logged and not awaited. Any other status waits 30
        // minutes (1,800,000 ms) and asks again, repeating until it becomes 1.
        if (resp.getStatus() == 1) {
            try {
                DownloadCertificateRequest downloadReq = new DownloadCertificateRequest();
                downloadReq.setCertificateId(certificateId);
                DownloadCertificateResponse downloadResp = sslClient.DownloadCertificate(downloadReq);
                base64ToZip(downloadResp.getContent());
            } catch (TencentCloudSDKException e) {
                log.error("下载失败：{}", e.getMessage());
            }
        } else if (List.of(2L, 3L, 6L, 7L, 9L, 10L, 12L).contains(resp.getStatus())) {
            log.error("证书申请未通过，不再等待下载,状态：{},{}", resp.getStatus(), resp.getStatusMsg());
        } else {
            try {
                log.error("还未申请通过，等待再下载,状态：{},{}", resp.getStatus(), resp.getStatusMsg());
                Thread.sleep(30 * 60 * 1000);
                // The retry is a recursive call on the same thread after the sleep, so it repeats
                // until a terminal status is reached.
                downloadFile();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    //字节流转文件
    public void base64ToZip(String base64String) {
        try {
            // 解码Base64字符串
            byte[] decodedBytes = Base64.getDecoder().decode(base64String);

            // 将字节数组写入文件
            FileOutputStream fos = new FileOutputStream("./conf/decoded.zip");
            fos.write(decodedBytes);
            fos.close();
            unzip();
        } catch (IOException e) {
            log.error("解压失败：{}", e.getMessage());
            e.printStackTrace();
        }
    }

    //解压缩文件
    public void unzip() {
        try (ZipFile zipFile = new ZipFile("./conf/decoded.zip")) {

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path entryPath = Path.of("./conf", entry.getName());
                //只需要IIS文件夹下面证书文件
                if (!entry.getName().contains("IIS")) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(entryPath);
                } else {
                    // Files are flattened into ./conf/IIS by file name, whatever their folder
                    // inside the zip, and REPLACE_EXISTING lets a renewal overwrite the previous
                    // set.
                    Files.copy(zipFile.getInputStream(entry), Path.of("./conf/IIS/", entryPath.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }

            // The archive must provide <domainName>.pfx; it is copied up to
            // ./conf/<domainName>.pfx, and if it is missing the copy throws and the config is
            // never rewritten.
            Path sourcePath = Paths.get("./conf/IIS/" + domainName + ".pfx");
            Path destinationPath = Paths.get("./conf/");
            Path targetPath = destinationPath.resolve(sourcePath.getFileName());
            Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);

            // 关闭ZipFile
            zipFile.close();

            replaceAndRestart();
        } catch (IOException e) {
            log.error(e.getMessage());
        }
    }

    //重启
    public void restart() {
        // Restarts on a separate non-daemon thread so the caller can return first; the one-second
        // delay gives it that time, and being non-daemon keeps the JVM alive between exit and the
        // new run.
        Thread restartThread = new Thread(() -> {
            try {
                Thread.sleep(1000);
                // Closes the current context with exit code 0, then starts a fresh one that
                // rereads application.yml with the new keystore password.
                SpringApplication.exit(context, () -> 0);
                SpringApplication.run(QiyeweixinMpApplication.class);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });

        restartThread.setDaemon(false);
        restartThread.start();
    }

    //读取密码
    public String readText() {
        // Reads the keystore password from the extracted IIS files. Only the first line is used,
        // and a read failure yields an empty string, which replaceAndRestart then writes as the
        // password.
        String passwordFile = "./conf/IIS/keystorePass.txt";

        try {
            BufferedReader br = new BufferedReader(new FileReader(passwordFile));
            String line = br.readLine();
            br.close();

            // 返回第一行文本内容
            return line;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    //替换
    public void replaceAndRestart() {
        try {
            // The backup is taken first so the previous config survives if the rewrite below
            // fails.
            backupConfigFile();
            InputStream in = new FileInputStream(filePath);
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            options.setPrettyFlow(true);
            Yaml yaml = new Yaml(options);

            Map<String, Object> config = yaml.load(in);

            // The YAML must contain server, server.ssl and server.ssl.domain as maps for these
            // casts and lookups to work.
            Map<String, Object> server = (Map<String, Object>) config.get("server");
            Map<String, Object> ssl = (Map<String, Object>) server.get("ssl");
            ssl.put("key-store-password", readText());
            Map<String, Object> domain = (Map<String, Object>) ssl.get("domain");
            // isDownload goes back to true so the next expiry check asks the domain for its ID
            // before applying.
            domain.put("isDownload", true);
            domain.put("certificateId", certificateId);

            // The writer is opened only after the load, since FileWriter truncates the file.
            FileWriter writer = new FileWriter(filePath);

            yaml.dump(config, writer);

            writer.close();
            in.close();

            restart();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //修改id
    public void setCertificateId() {
        try {
            InputStream in = new FileInputStream(filePath);
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            options.setPrettyFlow(true);
            Yaml yaml = new Yaml(options);

            Map<String, Object> config = yaml.load(in);

            Map<String, Object> server = (Map<String, Object>) config.get("server");
            Map<String, Object> ssl = (Map<String, Object>) server.get("ssl");
            Map<String, Object> domain = (Map<String, Object>) ssl.get("domain");
            // Unlike replaceAndRestart, this leaves the password alone and does not restart; it
            // only records the pending certificate ID.
            domain.put("isDownload", false);
            domain.put("certificateId", certificateId);

            FileWriter writer = new FileWriter(filePath);

            yaml.dump(config, writer);

            writer.close();
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void backupConfigFile() {
        // The stamp has hour precision, so backups made within the same hour overwrite each other;
        // a missing ./log directory makes the copy fail, which is only logged.
        String timestamp = new SimpleDateFormat("yyyyMMddHH").format(new Date());
        String backupFileName = "./log/application" + timestamp + ".yml";
        try {
            Files.copy(Paths.get(filePath), Paths.get(backupFileName), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("备份失败：{}", e.getMessage());
        }
    }
}
