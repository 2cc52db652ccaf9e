/*
 * Audio probe result: a stream count and tags as a string map.
 */
package com.talnonex.domain.models;

import java.util.Map;

public record LocalAudioProbeModel(int streams, Map<String, String> tags) {
}
