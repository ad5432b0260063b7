/*
 * Keeps every open WebSocket session per sid so that other code can push text to all of a sid's
 * clients. onOpen adds a session to its sid's set, onClose removes it, and sendInfo writes a
 * message to each session still in the set. The static concurrent table is what links these calls
 * across endpoint instances and threads.
 */
package com.yk.qiyeweixinmp.server;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * 外部联系人变更通知，sid 为外部联系人 userid
 */
@Slf4j
@Component
@ServerEndpoint("/websocket/{sid}")
public class WebSocketServer {

    // 容器为每个连接创建实例，会话放在静态表中
    private static final Map<String, Set<Session>> SESSIONS = new ConcurrentHashMap<>();

    @OnOpen
    public void onOpen(Session session, @PathParam("sid") String sid) {
        // computeIfAbsent creates the set atomically, so two tabs opening for one sid at the same
        // moment both land in the same concurrent set.
        SESSIONS.computeIfAbsent(sid, k -> ConcurrentHashMap.newKeySet()).add(session);
        log.info("websocket连接：{}", sid);
    }

    @OnClose
    public void onClose(Session session, @PathParam("sid") String sid) {
        // An unknown sid falls back to an empty immutable set, so the remove is a no-op; a sid's
        // empty set stays in the table after its last session leaves.
        SESSIONS.getOrDefault(sid, Set.of()).remove(session);
        log.info("websocket关闭：{}", sid);
    }

    /**
     * 向 sid 的所有连接发送消息
     */
    public void sendInfo(String message, String sid) {
        // A send that fails is logged and skipped so the other sessions still get the message; an
        // unknown sid sends nothing.
        for (Session session : SESSIONS.getOrDefault(sid, Set.of())) {
            try {
                session.getBasicRemote().sendText(message);
            } catch (IOException e) {
                log.error("websocket发送失败：{}", e.getMessage());
            }
        }
    }
}
