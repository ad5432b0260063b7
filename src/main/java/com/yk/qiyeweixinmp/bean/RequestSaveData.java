/*
 * Holds the data uploaded to the server as one flat bean that mixes fields for tasks, contacts,
 * payment collection and related records. Lombok generates getters, setters, toString, equals and
 * hashCode over every field, so adding a field also changes equality and the string form. Every
 * field starts with a non-null default, so a caller that sets only the fields it needs still
 * leaves empty strings, "0" or empty lists rather than null in the rest.
 */
package com.yk.qiyeweixinmp.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 上传服务器 数据
 */

@Setter
@Getter
@ToString
@EqualsAndHashCode//给类添加equals和hashCode方法
public class RequestSaveData implements Serializable {

    private String name = "";// 任务、日程
    private String path = "";// 固定、普通
    private String rp_name = "";//公众号、企业微信
    private String user_id = "";//管理员userId
    private String data_priv = "";
    private String oper_priv = "";
    /**
     * Lists start empty rather than null, and the Lombok getter returns this same list, so callers
     * can add entries to it directly without calling a setter.
     */
    private List<AttaBean> acces = new ArrayList<>();//附件
    private List<RuleData> manas = new ArrayList<>();
    private List<RuleData> membs = new ArrayList<>();

    // 以下是任务联系人字段
    private String est_id = "";//联系人名称ID name
    private String est_type = "";//type
    private String sign_posi = "";//posi_sign 位置
    private String sign_coor = "";//coor
    private String est_posi = "";//posi
    private String img = "";//路径
    private String cont = "";//内容
    private String r_id = "";//提醒
    private String u_id = "";
    private String acce_url = "";
    private String next_time = "";

    // 联系人字段
    private String mode_id = "";
    private String sex = "";
    private String posi = "";
    private String mobi = "";
    private String qq = "";
    private String email = "";
    private String mark = "";
    private String esta_id = "";
    private String phon = "";
    private String code = "";
    /**
     * Unlike the empty-string fields around them, these ids default to "0", so an unset one holds
     * "0" instead of "".
     */
    private String leve_id = "0";
    private String type_id = "0";
    private String cred_cost = "0";
    private String supe_id = "0";
    private String pm_id = "0";
    private String area_id = "0";
    private String nt_id = "0";
    private String fax = "";
    private String web_site = "";
    private String post_code = "";
    private String proj_code = "";
    private String invo_code = "";
    private String bank_name = "";
    private String bank_code = "";
    private String invo_name = "";
    private String invo_addr = "";
    private String lm_uid = "";
    private String lm_sex = "";
    private String lm_img = "";
    private String lm_name = "";
    private String lm_phon = "";

    //任务回款字段
    private String type = "2";
    private String url = "";
    private String cost = "";
    private String rece_id = "";
    /**
     * Defaults to "0" like the contact ids above, while the other fields here default to "".
     */
    private String ba_id = "0";
    private String ts_id = "";
    private String tran_date = "";
    private String date = "";
    //提前回款
    private String rece_name = "";
    private String fee_date = "";
    private List<ItemsBean> items = new ArrayList<ItemsBean>();

    private String ttl = "";
    private String comm_time = "";//佣金时间
    private String remi_time = "";//余款时间
    /**
     * Also starts as an empty list, so it can be iterated without a null check.
     */
    private List<RecesBean> reces = new ArrayList<RecesBean>();

    private String desc = "";
    private String esta_ba = "";//回款银行
    private String pay_type = "";
    private String sour_id = "";

    private String clie_name = "";
    private String trad_type = "";
    private String pool_id = "";
    private String addr = "";
    private String clue_id = "";

    /**
     * These rule fields default to empty strings, so a value of "" here means the caller never set
     * one.
     */
    private String auto_rule = "";//自动领取
    private String auto_rule_days = "";//天
    private String back_rule = "";//N天后,客户停滞时释放


}
