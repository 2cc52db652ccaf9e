/*
 * A page of pulled records, with a cursor and a hasMore flag used for paging.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record CloudPulledRecordsDto(List<CloudPulledRecordDto> records, String cursor, boolean hasMore) {
}
