/*
 * Flattens an object's own fields into a form map so the backend can receive it as an urlencoded
 * post.
 */
package com.yk.qiyeweixinmp.util;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 对象转表单参数
 */
public class PostUtil {

    /**
     * 每个非空字段一个表单项：字符串原样，其余（列表、数字）转为 JSON 文本，表单保持 urlencoded
     */
    public static MultiValueMap<String, Object> obj2Map(Object obj) {
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        // getDeclaredFields sees only the object's own class, not inherited fields, and the JDK
        // guarantees no field order.
        for (Field field : obj.getClass().getDeclaredFields()) {
            // Makes private Lombok fields readable without going through getters.
            field.setAccessible(true);
            Object value;
            try {
                value = field.get(obj);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // Only null is skipped, so empty strings are still sent; an empty list becomes the
            // text [], as the ClieList test expects for manas.
            if (value != null) {
                map.add(field.getName(), value instanceof String ? value : JSON.toJSONString(value));
            }
        }
        return map;
    }
}
