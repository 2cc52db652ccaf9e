package com.talnonex.domain.models;

import com.talnonex.domain.enums.PlaylistKindEnum;

/**
 * A YouTube playlist. privacy is YouTube's privacyStatus id; readAt is when it was fetched.
 */
public record PlaylistModel(String id, String title, String description, PlaylistKindEnum kind, String thumbnail, String privacy, int itemCount, long publishedAt, long readAt) {
}
