/*
 * Keeps only a video's embeddable flag; Jackson ignores the other status fields.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record VideoStatusDto(boolean embeddable) {}
