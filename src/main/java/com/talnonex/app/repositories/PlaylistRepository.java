/*
 * Keeps the playlist list and each playlist's item list in two stores. Writes go to both the disk
 * store and the memory store, while reads try memory first and fall back to disk. A disk hit is
 * copied into memory before it is returned, so later reads of the same key come from memory until
 * the memory store is cleared.
 */
package com.talnonex.app.repositories;

import com.talnonex.domain.enums.MemoryKeyEnum;
import com.talnonex.domain.enums.StorageKeyEnum;
import com.talnonex.domain.models.PlaylistItemListModel;
import com.talnonex.domain.models.PlaylistListModel;
import com.talnonex.domain.models.PlaylistModel;

import java.util.List;
import java.util.Optional;

public class PlaylistRepository {

    private final DiskStorageRepository disk;
    private final MemoryStorageRepository memory;

    public PlaylistRepository(DiskStorageRepository disk, MemoryStorageRepository memory) {
        this.disk = disk;
        this.memory = memory;
    }

    /**
     * Writes disk first, then memory, each with its own wrapper instance around the same list.
     */
    public void savePlaylists(List<PlaylistModel> list) {
        disk.put(StorageKeyEnum.PLAYLIST_LIST, new PlaylistListModel(list));
        memory.put(MemoryKeyEnum.PLAYLIST_LIST, new PlaylistListModel(list));
    }

    public List<PlaylistModel> listPlaylists() {
        Optional<PlaylistListModel> listFromMemory = memory.get(MemoryKeyEnum.PLAYLIST_LIST, PlaylistListModel.class);
        if (listFromMemory.isPresent()) {
            return listFromMemory.get().list();
        }
        // On a memory miss, a disk hit warms the memory cache; when neither store has the list, an
        // empty immutable list is returned instead of null.
        Optional<PlaylistListModel> listFromDisk = disk.get(StorageKeyEnum.PLAYLIST_LIST, PlaylistListModel.class);
        if (listFromDisk.isPresent()) {
            memory.put(MemoryKeyEnum.PLAYLIST_LIST, listFromDisk.get());
            return listFromDisk.get().list();
        } else {
            return List.of();
        }
    }

    public void savePlaylistItems(String id, PlaylistItemListModel items) {
        disk.put(StorageKeyEnum.PLAYLIST_ITEM_LIST, id, items);
        memory.put(MemoryKeyEnum.PLAYLIST_ITEM_LIST, id, items);
    }

    /**
     * Same read-through as listPlaylists, keyed per playlist id, except that a miss in both stores
     * returns an empty Optional.
     */
    public Optional<PlaylistItemListModel> readPlaylistItemList(String id) {
        Optional<PlaylistItemListModel> listFromMemory = memory.get(MemoryKeyEnum.PLAYLIST_ITEM_LIST, id, PlaylistItemListModel.class);
        if (listFromMemory.isPresent()) {
            return listFromMemory;
        }
        Optional<PlaylistItemListModel> listFromDisk = disk.get(StorageKeyEnum.PLAYLIST_ITEM_LIST, id, PlaylistItemListModel.class);
        listFromDisk.ifPresent(list -> memory.put(MemoryKeyEnum.PLAYLIST_ITEM_LIST, id, list));
        return listFromDisk;
    }
}
