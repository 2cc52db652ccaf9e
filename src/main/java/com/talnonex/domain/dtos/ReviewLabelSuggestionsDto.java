/*
 * Checks a review request for label suggestions. The list is deduplicated first and then must hold
 * at least one suggestion and no null; a missing list becomes empty and so fails.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

import java.util.List;

public record ReviewLabelSuggestionsDto(List<LabelSuggestionKeyDto> suggestions) {

	public ReviewLabelSuggestionsDto {
		// Duplicates go before the checks, so [a, a] becomes [a] and counts as one suggestion.
		suggestions = suggestions != null ? suggestions.stream().distinct().toList() : List.of();

		CheckUtils.state(suggestions.stream().allMatch(suggestion -> suggestion != null), "<suggestions> no puede contener sugerencias vacías");
		CheckUtils.state(!suggestions.isEmpty(), "<suggestions> debe contener 1 sugerencia o más");
	}

}
