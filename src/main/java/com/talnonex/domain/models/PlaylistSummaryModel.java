package com.talnonex.domain.models;

import com.talnonex.domain.enums.PlaylistKindEnum;

/**
 * A playlist without its items. status, itemsReadAt and coverSavedAt are null when unknown.
 */
public record PlaylistSummaryModel(String id, String title, String description, PlaylistKindEnum kind, String thumbnail, String privacy, int itemCount, long publishedAt, PlaylistStatusModel status, long readAt, Long itemsReadAt, Long coverSavedAt) {
}
