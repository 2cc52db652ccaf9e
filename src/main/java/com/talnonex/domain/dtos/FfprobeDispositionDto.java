/*
 * Stream disposition from ffprobe JSON; attached_pic is an integer flag that is null when absent.
 */
package com.talnonex.domain.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record FfprobeDispositionDto(@JsonProperty("attached_pic") Integer attachedPic) {
}
