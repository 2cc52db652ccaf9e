package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Listing of a folder on the phone; exists is false when the folder is missing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PhoneListingDto(boolean exists, List<PhoneFileDto> files) {
}
