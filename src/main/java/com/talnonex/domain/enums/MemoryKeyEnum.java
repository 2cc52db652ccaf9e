/*
 * Keys for in-memory entries; id(scope) builds a key for a single item.
 */
package com.talnonex.domain.enums;

public enum MemoryKeyEnum {
    AUTH_CURRENT_SESSION("auth:current_session"),
    PLAYLIST_LIST("playlist:list"),
    PLAYLIST_ITEM_LIST("playlist:list_item"),
    SYNC_FILE_DETAILS("sync:file_details");

    private final String id;

    MemoryKeyEnum(final String id) {
        this.id = id;
    }

    public String id() {
        return this.id;
    }

    /**
     * Appends the scope after a colon. For example, PLAYLIST_LIST.id("abc") gives
     * "playlist:list:abc".
     */
    public String id(final String scope) {
        return "%s:%s".formatted(this.id, scope);
    }
}
