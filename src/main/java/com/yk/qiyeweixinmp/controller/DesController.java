/*
 * Two small GET endpoints: one returns DESUtil.encrypt applied to the path segment, the other
 * echoes back the text inside a WW_verify_*.txt file name.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.util.DESUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DesController {
    private static final Logger log = LoggerFactory.getLogger(DesController.class);

    @GetMapping("/encrypt/{param}")
    public String encrypt(@PathVariable String param) {
        return DESUtil.encrypt(param);
    }
    @GetMapping("/WW_verify_{param}.txt")
    public String getVerify(@PathVariable String param) {
        // For example, /WW_verify_abc.txt returns abc.
        return param;
    }
}
