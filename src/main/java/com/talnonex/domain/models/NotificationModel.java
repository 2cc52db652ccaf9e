package com.talnonex.domain.models;

/**
 * A notification published on the log stream; link is the app route it opens.
 */
public record NotificationModel(String id, String title, String body, String link) {
}
