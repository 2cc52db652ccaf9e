/*
 * Reads and writes the YouTube quota usage and the YouTube Music session as single entries in the
 * disk store. Each read returns an empty Optional when nothing is stored, and removeMusicSession
 * deletes the session so later reads return empty.
 */
package com.talnonex.app.repositories;

import com.talnonex.domain.enums.StorageKeyEnum;
import com.talnonex.domain.models.YouTubeMusicSessionModel;
import com.talnonex.domain.models.YouTubeQuotaUsageModel;

import java.util.Optional;

public class YouTubeRepository {

    private final DiskStorageRepository repository;

    public YouTubeRepository(DiskStorageRepository repository) {
        this.repository = repository;
    }

    public Optional<YouTubeQuotaUsageModel> readQuota() {
        return repository.get(StorageKeyEnum.YOUTUBE_QUOTA, YouTubeQuotaUsageModel.class);
    }

    /**
     * Overwrites any stored usage with the given value rather than merging the two.
     */
    public void saveQuota(YouTubeQuotaUsageModel usage) {
        repository.put(StorageKeyEnum.YOUTUBE_QUOTA, usage);
    }

    public Optional<YouTubeMusicSessionModel> readMusicSession() {
        return repository.get(StorageKeyEnum.YOUTUBE_MUSIC_SESSION, YouTubeMusicSessionModel.class);
    }

    public void saveMusicSession(YouTubeMusicSessionModel session) {
        repository.put(StorageKeyEnum.YOUTUBE_MUSIC_SESSION, session);
    }

    public void removeMusicSession() {
        repository.remove(StorageKeyEnum.YOUTUBE_MUSIC_SESSION);
    }
}
