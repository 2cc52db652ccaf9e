/*
 * Label suggestion status: providers, chosen provider, run state, failure, pending song count,
 * token estimate, and the suggestions.
 */
package com.talnonex.domain.models;

import com.talnonex.domain.enums.AiProviderEnum;

import java.util.List;

public record LabelSuggestionsStatusModel(List<AiProviderEnum> providers, AiProviderEnum provider, boolean running, String failure, int pendingSongs, long estimatedTokens, List<LabelSuggestionEntryModel> suggestions) {
}
