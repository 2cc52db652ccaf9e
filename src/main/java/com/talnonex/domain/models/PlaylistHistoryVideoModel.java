package com.talnonex.domain.models;

import com.talnonex.domain.enums.VideoAvailabilityEnum;

/**
 * The last known details of a video in a playlist history; present is false once it left the
 * playlist.
 */
public record PlaylistHistoryVideoModel(String videoId, String title, String channelTitle, VideoAvailabilityEnum availability, boolean present, long firstSeenAt, long lastSeenAt) {
}
