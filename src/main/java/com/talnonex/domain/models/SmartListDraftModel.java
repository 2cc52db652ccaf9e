package com.talnonex.domain.models;

import java.util.List;

import tools.jackson.databind.JsonNode;

/**
 * Draft written by the AI for the owner to review, with what it could not express and its cost.
 */
public record SmartListDraftModel(String prompt, String name, JsonNode rule, SmartListSortModel sort, Integer limit, String explanation, List<String> unsupported, String model, long inputTokens, long outputTokens) {
}
