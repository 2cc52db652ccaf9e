/*
 * Top-level answer JSON holding the list of duplicate groups; other keys are ignored.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record DuplicatesAnswerDto(@JsonProperty("groups") List<DuplicatesAnswerGroupDto> groups) {
}
