/*
 * Holds the list of video entries read from a JSON response.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record VideoListDto(List<VideoDto> items) {

    /**
     * A null or absent items field becomes an empty unmodifiable List.of(), so callers can iterate
     * without a null check.
     */
    public VideoListDto {
        items = items == null ? List.of() : items;
    }
}
