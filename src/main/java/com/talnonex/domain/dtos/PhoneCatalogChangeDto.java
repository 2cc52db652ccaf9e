package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Like or rating made on the phone for a song at a time in milliseconds; liked and rating are null
 * when not changed, and rating 0 clears it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PhoneCatalogChangeDto(String id, Boolean liked, Integer rating, long at) {
}
