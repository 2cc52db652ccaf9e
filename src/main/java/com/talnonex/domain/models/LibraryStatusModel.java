/*
 * Full state of one library: identity, phone and connection, availability message, running and
 * pending flags, file and byte progress, status per playlist, and failures.
 */
package com.talnonex.domain.models;

import com.talnonex.domain.enums.LibraryCollectionEnum;

import java.util.List;

public record LibraryStatusModel(String id, String name, LibraryCollectionEnum collection, String path, String phone, String phoneName, boolean connected, String unavailable, boolean running, boolean pending, int files, int copied, int missing, long bytes, long copiedBytes, List<LibraryPlaylistStatusModel> playlists, List<LibraryFailureModel> failures) {
}
