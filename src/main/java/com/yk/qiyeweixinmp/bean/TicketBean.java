/*
 * Carries the user_ticket posted when fetching a user's detailed profile.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class TicketBean {
    private String user_ticket = "";
}
