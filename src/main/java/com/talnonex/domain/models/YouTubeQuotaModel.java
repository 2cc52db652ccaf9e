package com.talnonex.domain.models;

/**
 * Units used, limit and remaining for the current quota day, and when it resets in epoch millis.
 */
public record YouTubeQuotaModel(int used, int limit, int remaining, long resetsAt) {
}
