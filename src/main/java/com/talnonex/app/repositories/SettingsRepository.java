/*
 * Reads and writes single user settings (two API keys and three folder paths) directly in the disk
 * store, with no memory caching. Every setter goes through saveOrRemove, so a blank value deletes
 * the key and the matching getter then returns null. clearCache empties the memory store and drops
 * the cached playlist data on disk.
 */
package com.talnonex.app.repositories;

import com.talnonex.domain.enums.StorageKeyEnum;

public class SettingsRepository {

    private final DiskStorageRepository disk;
    private final MemoryStorageRepository memory;

    public SettingsRepository(DiskStorageRepository disk, MemoryStorageRepository memory) {
        this.disk = disk;
        this.memory = memory;
    }

    public String getAnthropicApiKey() {
        return disk.get(StorageKeyEnum.SETTINGS_ANTHROPIC_API_KEY, String.class).orElse(null);
    }

    public void saveAnthropicApiKey(String key) {
        saveOrRemove(StorageKeyEnum.SETTINGS_ANTHROPIC_API_KEY, key);
    }

    public String getOpenAiApiKey() {
        return disk.get(StorageKeyEnum.SETTINGS_OPENAI_API_KEY, String.class).orElse(null);
    }

    public void saveOpenAiApiKey(String key) {
        saveOrRemove(StorageKeyEnum.SETTINGS_OPENAI_API_KEY, key);
    }

    public String getMusicFolder() {
        return disk.get(StorageKeyEnum.SETTINGS_MUSIC_FOLDER, String.class).orElse(null);
    }

    public void saveMusicFolder(String folder) {
        saveOrRemove(StorageKeyEnum.SETTINGS_MUSIC_FOLDER, folder);
    }

    public String getVideoFolder() {
        return disk.get(StorageKeyEnum.SETTINGS_VIDEO_FOLDER, String.class).orElse(null);
    }

    public void saveVideoFolder(String folder) {
        saveOrRemove(StorageKeyEnum.SETTINGS_VIDEO_FOLDER, folder);
    }

    public String getLocalMusicFolder() {
        return disk.get(StorageKeyEnum.SETTINGS_LOCAL_MUSIC_FOLDER, String.class).orElse(null);
    }

    public void saveLocalMusicFolder(String folder) {
        saveOrRemove(StorageKeyEnum.SETTINGS_LOCAL_MUSIC_FOLDER, folder);
    }

    /**
     * Removes all entries under both playlist keys, so playlist reads find neither store filled
     * and return empty until playlists are saved again.
     */
    public void clearCache() {
        memory.clear();
        disk.removeAll(StorageKeyEnum.PLAYLIST_LIST);
        disk.removeAll(StorageKeyEnum.PLAYLIST_ITEM_LIST);
    }

    /**
     * Example: "  /music  " is stored as "/music", while null, "" or "   " removes the key instead
     * of storing an empty string.
     */
    private void saveOrRemove(StorageKeyEnum key, String value) {
        if (value != null && !value.isBlank()) {
            disk.put(key, value.strip());
        } else {
            disk.remove(key);
        }
    }
}
