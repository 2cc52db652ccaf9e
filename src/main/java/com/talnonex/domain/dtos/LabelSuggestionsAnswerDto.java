/*
 * Answer JSON holding per-song label suggestions under songs, with other keys ignored.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record LabelSuggestionsAnswerDto(List<LabelSuggestionAnswerDto> songs) {
}
