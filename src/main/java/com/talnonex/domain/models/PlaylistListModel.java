package com.talnonex.domain.models;

import java.util.List;

/**
 * Wraps the playlist catalog as one object.
 */
public record PlaylistListModel(List<PlaylistModel> list) {
}
