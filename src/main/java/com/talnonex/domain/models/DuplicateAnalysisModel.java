/*
 * Stored duplicate analysis for one target: provider, model, token usage, fingerprint and list
 * hash, the answer text, a reused flag, and its groups.
 */
package com.talnonex.domain.models;

import com.talnonex.domain.enums.AiProviderEnum;

import java.util.List;

public record DuplicateAnalysisModel(String targetId, AiProviderEnum provider, String model, long analyzedAt, int analyzedItems, long inputTokens, long outputTokens, String fingerprint, String listHash, String answer, boolean reused, List<DuplicateGroupModel> groups) {
}
