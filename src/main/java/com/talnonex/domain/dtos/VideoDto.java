/*
 * Holds one video's id, status and content details; Jackson skips any JSON field not named here.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record VideoDto(String id, VideoStatusDto status, VideoContentDetailsDto contentDetails) {}
