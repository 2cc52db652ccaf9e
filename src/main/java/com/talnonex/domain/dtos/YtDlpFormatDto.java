package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Formato de medios reportado por yt-dlp en su JSON.
 *
 * Solo se conservan estos campos; los demas campos del JSON se ignoran.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record YtDlpFormatDto(
        @JsonProperty("format_id") String formatId,
        @JsonProperty("vcodec") String vcodec,
        @JsonProperty("acodec") String acodec,
        @JsonProperty("height") Integer height,
        @JsonProperty("filesize") Long filesize,
        @JsonProperty("filesize_approx") Long filesizeApprox) {

}
