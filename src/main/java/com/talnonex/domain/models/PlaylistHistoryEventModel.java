package com.talnonex.domain.models;

import com.talnonex.domain.enums.PlaylistEventTypeEnum;

/**
 * A change of one video in a playlist history, at epoch millis.
 */
public record PlaylistHistoryEventModel(String videoId, PlaylistEventTypeEnum type, long at) {
}
