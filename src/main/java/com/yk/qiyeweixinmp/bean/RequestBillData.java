package com.yk.qiyeweixinmp.bean;

import java.util.List;

import lombok.Data;

/**
 * description：新增单据时的请求参数
 */
@Data
public class RequestBillData {

    private String rece_name="";
    private String ba_id="0";
    private String bill_id="";
    private String fee_date="";
    private String mark="";//摘要备注
    private String rece_id="";//任务ID  从任务列表进入的 上个页面传递过来的
    private String date="";// 单据日期S2015/06/09 16:22:24  没有传空字符串""
    private String desc="";
    private String esta_ba="";
    private String rp_name="";
    private String cost="";//金额  0.01 或0.63等
    private String stat="1";
    private String task_id="";//任务ID
    private String chan_date="N";//不管什么情况 都传这个参数
    private String esta_id="";//企业ID
    private String tag_id_str="";//标签ID全部拼为一行逗号分割
    private String staf_id="";//客户端员工ID
    private String mng_id="";//任务ID 2
    private String mng_name="";//任务名称
    private String show_all="";// yes no  是否查看我自己的单据
    private String date_sel="";//形如2019/07/30的日期字符串
    private String search_key="";
    private String search_type="FEE";//报销
    private String pay_type="";//支付类型 不管 空字符串""
    /**
     * items and acces have no initializer, so they stay null until set, unlike the String fields
     * that default to empty text.
     */
    private List<ItemsBean> items;//多个子项{"id":29}  RpwDocpDetailItemsItem
    private List<AttaBean> acces;//附件  Access
    private String path="";//upkey


    /**
     * Paging defaults to offset 0 with 5 rows per page unless a caller overwrites these Integer
     * fields.
     */
    private Integer star_inde=0;//分页 0
    private Integer page_size=5;//查询 5
    //获取最新单据也需要
    private String id="";// value="当前企业ID" staf_id
    //获取任务信息
    private String user_id="";
    private String ts_id="DF_TS";
    private String crea_name="";
    private String name="";
    private String est_id="";





    private String type="1";//我的单据  type_id="1" 可报销新增单据的 type_id="1"
    private String parse_back="";//0待提交 -1 草稿 1提交待审批 2已报销 3领导退回单据
}
