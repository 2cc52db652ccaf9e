/*
 * Gives each notification a fresh random UUID as its id, encodes it as JSON and publishes it on
 * the log stream appender.
 */
package com.talnonex.app.services;

import com.talnonex.domain.models.NotificationModel;
import com.talnonex.infra.logging.LogStreamAppender;
import com.talnonex.utils.JsonUtils;

import java.util.UUID;

/** Publishes notifications as JSON lines on the log stream. */
public class NotificationService {
    private final LogStreamAppender logs;

    public NotificationService(LogStreamAppender logs) {
        this.logs = logs;
    }

    public void send(String title, String body, String link) {
        logs.publish(JsonUtils.encode(new NotificationModel(UUID.randomUUID().toString(),
                title, body, link)));
    }
}
