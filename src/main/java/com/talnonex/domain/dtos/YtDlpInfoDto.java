package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Informacion que yt-dlp devuelve por cada URL.
 *
 * Solo se conservan estos campos; los demas campos del JSON se ignoran.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record YtDlpInfoDto(
        @JsonProperty("id") String id,
        @JsonProperty("title") String title,
        @JsonProperty("channel") String channel,
        @JsonProperty("uploader") String uploader,
        @JsonProperty("duration") Double duration,
        @JsonProperty("thumbnail") String thumbnail,
        @JsonProperty("formats") List<YtDlpFormatDto> formats) {

}
