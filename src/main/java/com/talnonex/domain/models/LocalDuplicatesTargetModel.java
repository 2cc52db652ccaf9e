/*
 * Local duplicate target status: folder, video and song counts, unread songs, token estimate, run
 * state, failure text, and the result.
 */
package com.talnonex.domain.models;

import java.util.List;

public record LocalDuplicatesTargetModel(String id, String title, List<String> playlists, String folder, int videos, int songs, int unreadSongs, long estimatedTokens, boolean reusable, boolean running, String failure, LocalDuplicatesResultModel result) {
}
