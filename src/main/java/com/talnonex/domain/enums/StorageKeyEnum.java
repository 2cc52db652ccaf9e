/*
 * Names the keys under which persistent values are stored; most are a namespace and a name joined
 * by a colon. id(scope) adds one more segment to build a key for each item.
 */
package com.talnonex.domain.enums;

public enum StorageKeyEnum {

    AUTH_REFRESH_TOKEN("auth:refresh_token"),
    CLOUD_CURSOR("cloud:cursor"),
    CLOUD_DEVICE("cloud:device"),
    CLOUD_QUEUE("cloud:queue"),
    CLOUD_REPLICA("cloud:replica"),
    CLOUD_SECRET_HASHES("cloud:secret_hashes"),
    CLOUD_SECRET_KEY("cloud:secret_key"),
    DUPLICATES_ANALYSIS("duplicates:analysis"),
    DUPLICATES_EXCEPTIONS("duplicates:exceptions"),
    HISTORY_PLAYLIST("history:playlist"),
    /**
     * This key sits under the catalog namespace, so its constant name and its prefix do not match.
     */
    LABEL_SUGGESTIONS("catalog:label_suggestions"),
    /**
     * LEGACY_LIBRARY's id has no colon, unlike every other key here.
     */
    LEGACY_LIBRARY("library"),
    LEGACY_LOCAL_MUSIC_FAILURES("local_music:failures"),
    LEGACY_LOCAL_MUSIC_RUNNING("local_music:running"),
    LEGACY_LOCAL_MUSIC_TARGETS("local_music:targets"),
    LEGACY_LOCAL_MUSIC_TRACKER("local_music:tracker"),
    LIBRARY_FAILURES("libraries:failures"),
    LIBRARY_LIST("libraries:list"),
    LIBRARY_RUNNING("libraries:running"),
    LIBRARY_TRACKER("libraries:tracker"),
    LOCAL_MUSIC_CUID_ENABLED("local_music:cuid_enabled"),
    LOCAL_MUSIC_CUID_FAILURES("local_music:cuid_failures"),
    LOCAL_MUSIC_SONG_DETAILS("local_music:song_details"),
    MEDIA_TOOLS_RELEASES("media_tools:installed_releases"),
    PHONE_LIST("phone:list"),
    /**
     * These two ids are the same strings as the matching MemoryKeyEnum entries.
     */
    PLAYLIST_LIST("playlist:list"),
    PLAYLIST_ITEM_LIST("playlist:list_item"),
    SETTINGS_ANTHROPIC_API_KEY("settings:anthropic_api_key"),
    SETTINGS_LOCAL_MUSIC_FOLDER("settings:local_music_folder"),
    SETTINGS_MUSIC_FOLDER("settings:music_folder"),
    SETTINGS_OPENAI_API_KEY("settings:openai_api_key"),
    SETTINGS_VIDEO_FOLDER("settings:video_folder"),
    SYNC_FAILURES("sync:failures"),
    SYNC_INTEGRITY("sync:integrity"),
    SYNC_PLAYLIST("sync:playlist"),
    SYNC_ROOT("sync:root"),
    SYNC_RUNNING("sync:running"),
    SYSTEM_HEALTH("system:health"),
    YOUTUBE_MUSIC_SESSION("youtube_music:session"),
    YOUTUBE_QUOTA("youtube:quota");

    /**
     * Each id must stay unique, because two constants with the same id would read and write the
     * same stored entry.
     */
    private final String id;

    StorageKeyEnum(final String id) {
        this.id = id;
    }

    public String id() {
        return this.id;
    }

    /**
     * For example, SYNC_PLAYLIST.id("p1") gives "sync:playlist:p1", and a null scope gives
     * "sync:playlist:null".
     */
    public String id(final String scope) {
        return "%s:%s".formatted(this.id, scope);
    }
}
