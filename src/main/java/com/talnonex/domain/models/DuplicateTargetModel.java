/*
 * One target's duplicate status: entry and candidate counts, token estimate, run state, failure
 * text, and its result.
 */
package com.talnonex.domain.models;

import java.util.List;

public record DuplicateTargetModel(String id, String title, List<String> playlists, int entries, int candidates, long estimatedTokens, boolean reusable, boolean running, String failure, DuplicateResultModel result) {
}
