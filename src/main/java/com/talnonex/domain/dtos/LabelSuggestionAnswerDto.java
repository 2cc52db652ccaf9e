/*
 * Suggested labels for one entry, identified by an integer index.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record LabelSuggestionAnswerDto(int index, List<SuggestedLabelDto> labels) {
}
