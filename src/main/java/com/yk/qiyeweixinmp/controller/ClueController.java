/*
 * Receives lead (clue) posts. receive only logs the body and returns an empty ClueResult. receive2
 * looks up or creates a lead source on the remote server by type name, then posts the clue there,
 * and answers success regardless of the remote replies.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.bean.ClueBean;
import com.yk.qiyeweixinmp.bean.ClueResult;
import com.yk.qiyeweixinmp.bean.ResultBean;
import com.yk.qiyeweixinmp.bean.ServerResponseBean;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/clue")
public class ClueController {
    private static final Logger log = LoggerFactory.getLogger(ClueController.class);
    @Resource
    private RestTemplate restTemplate;
    @Value("${qywx.serverUrl:123}")
    private String serverUrl;

    @PostMapping("/receive")
    public ClueResult receive(@RequestBody ClueBean clueBean) {
        log.info("clueBean：{}", clueBean);
        return new ClueResult();
    }

    @PostMapping("/receive2")
    public ResultBean receive(@RequestBody ClueBean clueBean, String type) {
        if (type == null) {
            type = "未知";
        }

        ResultBean resultBean = new ResultBean();
        // Clues without lm_phon are skipped entirely but still get the success reply.
        if (StringUtils.hasLength(clueBean.getLm_phon())) {
            // The %s in serverUrl takes the endpoint name and type fills the appended name
            // parameter: a template .../%s yields .../ClueSourGetOrAdd.ihtm?name=<type>.
            String url = String.format(serverUrl + "?name=%s", "ClueSourGetOrAdd.ihtm", type);
            ResultBean source = restTemplate.getForObject(url, ResultBean.class);

            url = String.format(serverUrl, "ClueAdd.ihtm");
            // With no source reply, the clue is posted without a source id.
            if (source != null) {
                clueBean.setSour_id(source.getData().getId());
            }
            clueBean.setPhon(clueBean.getLm_phon());
            ServerResponseBean body = restTemplate.postForEntity(url, clueBean, ServerResponseBean.class).getBody();
            log.info("clueBean2：{},结果：{}", clueBean, body);
        }

        resultBean.setErrcode(0);
        resultBean.setErrmsg("成功");
        return resultBean;
    }
}
