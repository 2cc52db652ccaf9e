/*
 * Duplicate result for display: provider, model, token usage, reused and outdated flags, and
 * resolved groups.
 */
package com.talnonex.domain.models;

import com.talnonex.domain.enums.AiProviderEnum;

import java.util.List;

public record DuplicateResultModel(AiProviderEnum provider, String model, long analyzedAt, int analyzedItems, long inputTokens, long outputTokens, boolean reused, boolean outdated, List<DuplicateResolvedGroupModel> groups) {
}
