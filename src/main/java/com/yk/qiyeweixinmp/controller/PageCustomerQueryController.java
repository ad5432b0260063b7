/*
 * Sends an interactive card asking the user to_uid to approve linking a sharer, with reject and
 * agree buttons. The request is saved to a file keyed by lm_uid, and lm_uid is also placed at the
 * end of the card's task id. After a successful send, the send result is saved under lm_uid +
 * "&resp". If writeToFile hands back earlier content, that content is read as an older send result
 * and the message it names is recalled.
 */
package com.yk.qiyeweixinmp.controller;

import com.alibaba.fastjson.JSON;
import com.yk.qiyeweixinmp.bean.ButtonInteraction;
import com.yk.qiyeweixinmp.bean.ButtonList;
import com.yk.qiyeweixinmp.bean.HorizontalContentList;
import com.yk.qiyeweixinmp.bean.MainTitle;
import com.yk.qiyeweixinmp.bean.MsgidBean;
import com.yk.qiyeweixinmp.bean.ResultBean;
import com.yk.qiyeweixinmp.bean.TemplateCard;
import com.yk.qiyeweixinmp.bean.WxMpProperties;
import com.yk.qiyeweixinmp.pageBean.EstaBindBean;
import com.yk.qiyeweixinmp.util.FileUtil;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;
import org.json.JSONObject;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/pageCustomer")
@Slf4j
@CrossOrigin
public class PageCustomerQueryController {
    @Resource
    private RestTemplate restTemplate;
    
    /**
     * DateTimeFormatter is immutable, so one instance serves every request; it fills in the card's
     * application date.
     */
    DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    @Resource
    private WxMpProperties wxMpProperties;

    /**
     * 发送申请关联共享人的交互消息
     * @param estaBind {@link EstaBindBean}
     * @return object
     */
    @PostMapping("/sendEstaBindBean")
    public Object sendEstaBindBean(HttpServletRequest request, @RequestBody EstaBindBean estaBind) {
        ButtonInteraction buttonInteraction = new ButtonInteraction();
        // The applicant is always taken from the session and overrides any fr_uid in the posted
        // body.
        String userid = (String) request.getSession().getAttribute("userid");
        estaBind.setFr_uid(userid);
        FileUtil.writeToFile(estaBind.getLm_uid(),new JSONObject(estaBind).toString());
        buttonInteraction.setTouser(estaBind.getTo_uid());
        buttonInteraction.setApproval_status("3");
        TemplateCard template_card = new TemplateCard();
        MainTitle main_title = new MainTitle();
        main_title.setTitle(estaBind.getEstName());
        main_title.setDesc("申请关联共享人");
        template_card.setMain_title(main_title);
        List<HorizontalContentList> list = new ArrayList<>();
        list.add(new HorizontalContentList("申请人", estaBind.getStafName()));
        list.add(new HorizontalContentList("申请日期", dateFormatter.format(LocalDate.now())));
        template_card.setHorizontal_content_list(list);
        // The task id has the form apply@<random 0–999999>@<lm_uid>, e.g. apply@48213@L77, so the
        // random middle part varies between sends for the same lm_uid.
        String taskId = "apply@"+new Random().nextInt(1000000)+ "@" + estaBind.getLm_uid();
        template_card.setTask_id(taskId);
        log.info("taskId：{}", taskId);
        buttonInteraction.setTemplate_card(template_card);
        ResultBean body = sendButtonInteractionMessage(buttonInteraction);
        log.info("body：{}", body);
        if(body.getErrcode() == 0){
            log.info("发送成功{}", body);
            // The buffer returned by writeToFile is parsed as a ResultBean; when it is non-empty,
            // its msgid is sent to the recall API.
            StringBuffer previousResp = FileUtil.writeToFile(estaBind.getLm_uid() + "&resp", new JSONObject(body).toString());
            if (previousResp.length() > 0) {
                ResultBean result = JSON.parseObject(previousResp.toString(), ResultBean.class);
                MsgidBean msgidBean = new MsgidBean();
                msgidBean.setMsgid(result.getMsgid());
                String url = "https://qyapi.weixin.qq.com/cgi-bin/message/recall?access_token=%s";
                url = String.format(url, wxMpProperties.getAccessToken());
                // The recall outcome is only logged; the new send result is returned either way.
                Object recallResult = restTemplate.postForObject(url, msgidBean, Object.class);
                log.info("撤回结果:{}", recallResult);
            }
            return body;
        }
        log.info("estaBind:,请求数据:{},body:{}", estaBind, body);
        // When errcode is non-zero, nothing is recalled or saved under "&resp", and the failing
        // result goes straight back to the caller.
        return body;
    }

    /**
     * 发送模板交互信息，返回发送结果
     * @param buttonInteraction {@link ButtonInteraction}
     * @return {@link ResultBean}
     */
    public ResultBean sendButtonInteractionMessage(ButtonInteraction buttonInteraction) {
        TemplateCard template_card = buttonInteraction.getTemplate_card();
        List<ButtonList> button_list = new LinkedList<>();
        button_list.add(new ButtonList("驳回", 3, "2"));
        button_list.add(new ButtonList("同意", 1, "1"));
        String url = "https://qyapi.weixin.qq.com/cgi-bin/message/send?access_token=%s";
        url = String.format(url, wxMpProperties.getAccessToken());
        buttonInteraction.setAgentid(wxMpProperties.getAgentId());
        template_card.setButton_list(button_list);
        ResultBean result = restTemplate.postForObject(url, buttonInteraction, ResultBean.class);
        log.info("发送模板{}，发送结果：{}", buttonInteraction, result);
        return result;
    }
}
