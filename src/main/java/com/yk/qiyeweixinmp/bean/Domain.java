/*
 * Credentials and target domain for a cloud certificate call; under bean validation each field is
 * rejected when null, empty or whitespace only.
 */
package com.yk.qiyeweixinmp.bean;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 腾讯云证书凭证
 */
@Data
public class Domain {
    @NotBlank
    private String secretId;
    @NotBlank
    private String secretKey;
    @NotBlank
    private String certificateId;
    // 域名
    @NotBlank
    private String name;
}
