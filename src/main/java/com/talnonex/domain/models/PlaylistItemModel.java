package com.talnonex.domain.models;

import com.talnonex.domain.enums.PlaylistItemTypeEnum;
import com.talnonex.domain.enums.VideoAvailabilityEnum;

/**
 * A playlist entry with its video details. Duration is in seconds; addedAt is when the entry was
 * added to the playlist and publishedAt when the video was published (null if unknown), both in
 * epoch millis.
 */
public record PlaylistItemModel(String id, String videoId, String title, String thumbnail, int position, PlaylistItemTypeEnum type, String channelTitle, int duration, VideoAvailabilityEnum availability, long addedAt, Long publishedAt) {
}
