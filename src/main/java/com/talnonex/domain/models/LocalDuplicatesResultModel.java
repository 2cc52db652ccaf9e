/*
 * Local duplicate result: provider, model, token usage, reused and outdated flags, and the local
 * groups.
 */
package com.talnonex.domain.models;

import com.talnonex.domain.enums.AiProviderEnum;

import java.util.List;

public record LocalDuplicatesResultModel(AiProviderEnum provider, String model, long analyzedAt, int analyzedItems, long inputTokens, long outputTokens, boolean reused, boolean outdated, List<LocalDuplicateGroupModel> groups) {
}
