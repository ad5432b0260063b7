/*
 * Admin API for the application's own setup: it reads and rewrites ./application.yml, restarts the
 * Spring context, checks PFX certificates in the working directory's conf folder and Tencent Cloud
 * SSL credentials, stores uploads there, and relays two remote lookups. Access uses one-time codes
 * kept in servlet context attributes shared by all clients. login stores a 4-character code under
 * the attribute named by type; loginVerify consumes the login code and marks the session;
 * saveConfig consumes the saveConfig code. So each code works once, and a newer login for the same
 * type replaces an unused one.
 */
package com.yk.qiyeweixinmp.controller;

import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.common.profile.ClientProfile;
import com.tencentcloudapi.common.profile.HttpProfile;
import com.tencentcloudapi.ssl.v20191205.SslClient;
import com.tencentcloudapi.ssl.v20191205.models.DescribeCertificateDetailRequest;
import com.tencentcloudapi.ssl.v20191205.models.DescribeCertificateDetailResponse;
import com.yk.qiyeweixinmp.QiyeweixinMpApplication;
import com.yk.qiyeweixinmp.bean.Domain;
import com.yk.qiyeweixinmp.result.Result;

import java.io.FileInputStream;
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
import java.util.Date;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

@RestController
@RequestMapping("/api/config")
@CrossOrigin
public class ConfigController {
    private static final Logger log = LoggerFactory.getLogger(ConfigController.class);
    private final String fileName = "./application.yml";
    @Resource
    private ConfigurableApplicationContext context;
    @Resource
    private RestTemplate restTemplate;
    @Value("${server.ssl.domain.wxAgr:https}")
    private String wxAgr;
    @Value("${server.ssl.domain.name:123}")
    private String domainName;

    @GetMapping("/getConfig")
    public Object getConfig() throws IOException {
        Yaml yaml = new Yaml();
        try (InputStream in = Files.newInputStream(Path.of(fileName))) {
            return yaml.load(in);
        }
    }

    @PostMapping("/saveConfig")
    public Result saveConfig(@RequestBody Map<String, Object> config, HttpServletRequest request, String pass) throws IOException {
        String random = (String) request.getServletContext().getAttribute("saveConfig");
        // Only a 4-character value equal to the stored saveConfig code passes; the code is removed
        // before the backup and the write, so it cannot be reused even if they fail.
        if (pass.equals(random) && pass.length() == 4) {
            request.getServletContext().removeAttribute("saveConfig");
            // 备份原文件
            backupConfigFile();

            // 设置保存配置的选项
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            options.setPrettyFlow(true);

            Yaml yaml = new Yaml(options);
            // FileWriter truncates the file before writing, which is why the backup is taken
            // first; the request map becomes the whole file, so keys missing from it are dropped.
            try (FileWriter writer = new FileWriter(fileName)) {
                yaml.dump(config, writer);
            }
            return Result.ok("保存成功");
        } else {
            return Result.fail("扫描认证失败、请点击重新扫描二维码");
        }
    }

    private void backupConfigFile() throws IOException {
        // The stamp has hour precision: two saves within one clock hour share a backup name, and
        // REPLACE_EXISTING keeps the later copy. The ./log directory must already exist, otherwise
        // the copy throws and saveConfig stops before touching the file.
        String timestamp = new SimpleDateFormat("yyyyMMddHH").format(new Date());
        String backupFileName = "./log/application" + timestamp + ".yml";
        Files.copy(Paths.get(fileName), Paths.get(backupFileName), StandardCopyOption.REPLACE_EXISTING);
    }

    @PostMapping("/restart")
    public void restart() {
        // A separate thread lets this request return before its context shuts down; the one-second
        // sleep gives the response time to be sent.
        Thread restartThread = new Thread(() -> {
            try {
                Thread.sleep(1000);
                // Exit closes the current context, then run builds a fresh one from the main
                // class, which reads ./application.yml again and so picks up saved changes.
                SpringApplication.exit(context, () -> 0);
                SpringApplication.run(QiyeweixinMpApplication.class);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Non-daemon, so the JVM stays up between closing the old context and starting the new
        // one.
        restartThread.setDaemon(false);
        restartThread.start();
    }

    @PostMapping("/checkedSsl")
    public Result checkedSsl(@RequestBody Map<String, String> map) {
        try {
            // name picks conf/<name>.pfx, the folder the upload endpoint writes into.
            String path = System.getProperty("user.dir") + "/conf/" + map.get("name") + ".pfx";
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(path)) {
                keystore.load(in, map.get("keyStorePassword").toCharArray());
            }
            // Only the first alias is checked; an empty keystore throws here and, like a missing
            // file or a wrong password, ends in the catch below.
            String alias = keystore.aliases().nextElement();

            X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
            Date notAfter = cert.getNotAfter();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // An expiry equal to the current time counts as expired.
            if (!notAfter.after(new Date())) {
                return Result.fail("域名证书过期：" + sdf.format(notAfter));
            }
            return Result.ok("验证通过，域名证书有效期为" + sdf.format(notAfter));
        } catch (Exception e) {
            return Result.fail("证书无效:" + e.getMessage());
        }
    }

    @PostMapping("/checkedCredential")
    public Result checkedCredential(@RequestBody @Validated Domain domain) {
        try {
            Credential cred = new Credential(domain.getSecretId(), domain.getSecretKey());
            // 实例化一个http选项，可选的，没有特殊需求可以跳过
            HttpProfile httpProfile = new HttpProfile();
            httpProfile.setEndpoint("ssl.tencentcloudapi.com");
            // 实例化一个client选项，可选的，没有特殊需求可以跳过
            ClientProfile clientProfile = new ClientProfile();
            clientProfile.setHttpProfile(httpProfile);
            // 实例化要请求产品的client对象,clientProfile是可选的
            SslClient client = new SslClient(cred, "", clientProfile);
            // 实例化一个请求对象,每个接口都会对应一个request对象
            DescribeCertificateDetailRequest req = new DescribeCertificateDetailRequest();
            req.setCertificateId(domain.getCertificateId());
            // 返回的resp是一个DescribeCertificateDetailResponse的实例，与请求对象对应
            DescribeCertificateDetailResponse resp = client.DescribeCertificateDetail(req);
            // Exact, case-sensitive comparison with the submitted name; on a match the certificate
            // end time is returned.
            if (resp.getDomain().equals(domain.getName())) {
                return Result.ok(resp.getCertEndTime());
            } else {
                return Result.fail("域名不一致；" + resp.getDomain());
            }
        } catch (TencentCloudSDKException e) {
            // SDK errors whose message contains "The" are reported as a bad SecretId or SecretKey;
            // others are passed through unchanged.
            if (e.getMessage().contains("The")) {
                return Result.fail("SecretId或者SecretKey有误；" + e.getMessage());
            }
            return Result.fail(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return Result.fail(e.getMessage());
        }
    }

    @PostMapping("/upload")
    public Result handleFileUpload(@RequestParam("file") MultipartFile file) {
        if (file.isEmpty()) {
            return Result.fail("文件为空，请选择一个文件上传。");
        }

        try {
            String fileName = file.getOriginalFilename();
            // Only the last name segment is kept: an original name a/b/site.pfx is saved as
            // conf/site.pfx, which checkedSsl then opens with name site. An existing file of that
            // name is overwritten.
            String uploadDir = System.getProperty("user.dir") + "/conf/";

            // 只取文件名部分，防止写到 conf 目录之外
            Path path = Paths.get(uploadDir).resolve(Paths.get(file.getOriginalFilename()).getFileName().toString());
            // 保存文件并替换已存在的文件
            Files.copy(file.getInputStream(), path, StandardCopyOption.REPLACE_EXISTING);
            return Result.ok("文件上传成功：" + fileName);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.fail("文件上传失败：" + e.getMessage());
        }
    }

    @GetMapping("/getClieUserInfo")
    public Result getClieUserInfo(String url) {
        // Appends the fixed StafChec.ihtm path and user_id query to the caller's base URL and
        // returns the remote JSON unchanged.
        return Result.ok(restTemplate.getForObject(url + "/workWx/StafChec.ihtm?user_id=123", Object.class));
    }

    @GetMapping("/login")
    public Result login(String random, String type, HttpServletRequest request) {
        String token = request.getHeader("token");
        // Requires the token header to equal the fixed value and random to be exactly 4
        // characters; type names the attribute, e.g. login for loginVerify or saveConfig for
        // saveConfig.
        if ("YOUR_LOGIN_TOKEN".equals(token) && random.length() == 4) {
            request.getServletContext().setAttribute(type, random);
            return Result.ok();
        }
        return Result.fail("非法请求");
    }

    @GetMapping("/loginVerify")
    public Result loginVerify(String pass, HttpServletRequest request) {
        // A matching pass is stored in this session and the shared code is removed, so one code
        // verifies a single session.
        String random = (String) request.getServletContext().getAttribute("login");
        if (pass.equals(random) && pass.length() == 4) {
            request.getSession().setAttribute("pass", pass);
            request.getServletContext().removeAttribute("login");
            return Result.ok();
        } else {
            return Result.fail("请扫描登录");
        }
    }

    @GetMapping("/getSslConfig")
    public Result getSslConfig() {
        // Forwards to the same path on the configured domain, adding this process's working
        // directory as dir.
        return Result.ok(restTemplate.getForObject(wxAgr + "://" + domainName + "/api/config/getSslConfig?dir=" + System.getProperty("user.dir"), Object.class));
    }
}
