/*
 * Label suggestions, plus the list of analyzed song strings.
 */
package com.talnonex.domain.models;

import java.util.List;

public record LabelSuggestionsModel(List<LabelSuggestionModel> suggestions, List<String> analyzed) {
}
