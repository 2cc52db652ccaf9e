package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A label the AI suggests for a song, with its confidence from 0 to 100.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SuggestedLabelDto(@JsonProperty("name") String name, @JsonProperty("confidence") int confidence) {
}
