/*
 * Cloud link and sync state, including the pending count, passphrase and unlock flags, and record
 * counts keyed by string.
 */
package com.talnonex.domain.models;

import java.util.Map;

public record CloudStatusModel(String url, boolean linked, String device, Long linkedAt, boolean tokenRejected, boolean running, Long lastSyncAt, String lastFailure, int pending, boolean passphraseCreated, boolean unlocked, Map<String, Integer> records) {
}
