package com.talnonex.domain.models;

/**
 * Units spent on a quota day (ISO date).
 */
public record YouTubeQuotaUsageModel(String day, int units) {
}
