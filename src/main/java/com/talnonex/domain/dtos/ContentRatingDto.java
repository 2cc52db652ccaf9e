/*
 * YouTube content rating, keeping only the ytRating value from the JSON.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record ContentRatingDto(String ytRating) {
}
