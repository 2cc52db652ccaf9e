package com.talnonex.domain.models;

import java.util.List;

/**
 * Whether a session is stored, with its cookie names only; problem is the account lookup error, if
 * any.
 */
public record YouTubeMusicSessionStatusModel(boolean present, Long savedAt, List<String> cookies, YouTubeMusicAccountModel account, String problem) {
}
