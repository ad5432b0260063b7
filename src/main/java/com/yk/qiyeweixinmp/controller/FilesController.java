/*
 * Accepts multipart uploads under /files in two ways: uploadFiles1 hands the files to
 * FileUtil.saveFile with the strParent setting, while uploadFiles re-sends them as a multipart
 * request to the remote FileUpload.ihtm endpoint and returns the item list from its reply. Both
 * return an empty list when no files part is present.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.bean.ResultFileBean;
import com.yk.qiyeweixinmp.util.FileUtil;

import java.io.IOException;
import java.util.Collections;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/files")
public class FilesController {
    private static final Logger log = LoggerFactory.getLogger(FilesController.class);

    @Resource
    private RestTemplate restTemplate;
    @Value("${system.strParent:yes}")
    private String strParent;
    @Value("${qywx.serverUrl:123}")
    private String serverUrl;

    @PostMapping("/uploadFiles1")
    public Object uploadFiles1(@RequestParam(value = "files", required = false) MultipartFile[] files) {
        return files == null ? Collections.emptyList() : FileUtil.saveFile(files, strParent);
    }

    @PostMapping("/uploadFiles")
    public Object uploadFiles(@RequestParam(value = "files", required = false) MultipartFile[] files) throws IOException {
        if (files == null) {
            return Collections.emptyList();
        }
        // 构建请求头
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        // 添加文件
        for (MultipartFile file : files) {
            // Each file is read fully into memory; overriding getFilename makes the part carry the
            // original file name, which a plain ByteArrayResource does not report.
            ByteArrayResource byteArrayResource = new ByteArrayResource(file.getBytes()) {
                @Override
                public String getFilename() {
                    return file.getOriginalFilename();
                }
            };
            // Part names are f followed by the file object's hash code, e.g. f12345, so the remote
            // side receives one field per file rather than a single repeated files field.
            map.add("f" + file.hashCode(), byteArrayResource);
        }
        // 设置请求体
        String url = String.format(serverUrl, "FileUpload.ihtm");
        HttpEntity<MultiValueMap<String, Object>> httpEntity = new HttpEntity<>(map, headers);
        // 发送请求
        ResultFileBean result = restTemplate.postForObject(url, httpEntity, ResultFileBean.class);
        log.info("图片上传:{}", result);
        // Only the items of the reply's data are returned; the rest of the response, including its
        // status fields, is dropped after logging.
        return result.getData().getItems();
    }
}
