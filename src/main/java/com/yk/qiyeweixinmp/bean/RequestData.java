/*
 * Holds one request's parameters in a single mutable bean. Every field starts non-null: most
 * strings as empty, a few with fixed defaults, two integers and five lists. Lombok generates the
 * accessors, equality and string form. Callers set only the fields a request needs and read the
 * rest as their defaults. It implements Serializable, so standard Java serialization also needs
 * every element stored in its lists to be serializable when an instance is written.
 */
package com.yk.qiyeweixinmp.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;

@Data
public class RequestData implements Serializable {
    /**
     * With empty-string defaults, a getter returns "" instead of null for any field nobody set,
     * unless a setter stored null.
     */
    private String path = "";
    private String name = "";
    private String crea_name = "";
    /**
     * This field starts as "N" instead of empty, so an untouched request still carries that value.
     */
    private String chan_date = "N";
    private String id = "";
    private String from_id = "";
    private String cost_min = "";
    private String cost_max = "";
    private String rp_name = "";
    private String user_id = "";
    private String staf_name = "";
    private String depa_id = "";
    private String has_role = "";
    private String data_priv = "";
    private String oper_priv = "";
    private String r_id = "";
    private String u_id = "";
    private String sour_id = "";
    private String clie_name = "";
    private String trad_type = "";
    private String pool_id = "";
    private String addr = "";
    private String phon = "";
    private String mng_id = "";
    private String mng_name = "";
    private String lm_name = "";
    private String lm_phon = "";
    private String clue_id = "";
    private String mode_id = "";
    private String cont = "";
    private String lm = "";
    private String foll_time = "";
    private String next_time = "";
    private String url = "";
    private String has_mng = "";
    private String ttl = "";
    private String comm_time = "";
    private String remi_time = "";
    private String est_id = "";
    private String is_over = "";
    private String est_name = "";
    private String star_date = "";
    private String end_date = "";
    private String est_type = "";
    /**
     * Unlike most strings here, this one defaults to "2".
     */
    private String type = "2";
    private String acce_url = "";
    private String sign_posi = "";
    private String sign_coor = "";
    private String est_posi = "";
    private String esta_id = "";
    private String mark = "";
    private String img = "";
    private String search_key = "";
    private String sex = "";
    private String posi = "";
    private String mobi = "";
    private String qq = "";
    private String email = "";
    private String auto_rule = "";
    private String auto_rule_days = "";
    private String back_rule = "";
    private String fax = "";
    private String web_site = "";
    private String post_code = "";
    private String proj_code = "";
    private String invo_code = "";
    private String bank_name = "";
    private String bank_code = "";
    private String invo_name = "";
    private String invo_addr = "";
    private String code = "";
    /**
     * This run of strings, through area_id, starts as the text "0" instead of "", so an unset
     * value reads as "0".
     */
    private String leve_id = "0";
    private String type_id = "0";
    private String cred_cost = "0";
    private String supe_id = "0";
    private String pm_id = "0";
    private String area_id = "0";
    /**
     * These Integer wrappers start at 0 and 5, so auto-unboxing them does not throw unless a
     * setter stores null.
     */
    private Integer star_inde = 0;
    private Integer page_size = 5;
    private String nt_id = "0";
    private String lm_uid = "";
    private String lm_sex = "";
    private String lm_img = "";
    private String bill_id = "";
    private String bill_type = "";
    private String back_rule_days = "";
    /**
     * Each list starts as its own empty ArrayList, so elements can be added through the getter; a
     * setter replaces the whole list reference.
     */
    private List<RuleData> manas = new ArrayList<>();
    private List<RuleData> membs = new ArrayList<>();
    private List<RecesBean> reces = new ArrayList<>();
    private String crea_id = "";
    private String commTime = "";
    private String rece_name = "";
    private String ba_id = "0";
    private String fee_date = "";
    private String rece_id = "";
    private String date = "";
    private String desc = "";
    private String esta_ba = "";
    private String cost = "";
    /**
     * This field defaults to "1", and ba_id above defaults to "0".
     */
    private String stat = "1";
    private String task_id = "";
    private String tag_id_str = "";
    private String staf_id = "";
    private String show_all = "";
    private String date_sel = "";
    /**
     * Starts as "FEE" instead of empty, so an unset search type still reads as that value.
     */
    private String search_type = "FEE";
    private String pay_type = "";
    private List<ItemsBean> items = new ArrayList<>();
    private List<AttaBean> acces = new ArrayList<>();
    private String ts_id = "";
    private String parse_back = "";
}
