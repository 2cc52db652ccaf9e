/*
 * Keeps a history for each playlist by comparing each new listing of its items against the stored
 * snapshot of videos. `record` builds a video map keyed by `videoId` from the stored history and
 * lays the current items over it. It marks videos no longer listed as not present, appends ADDED,
 * GONE, BACK and REMOVED events, trims the event list and saves the result through the repository.
 * `remembered` reads the same snapshot to recover earlier titles for items the current listing
 * reports as gone. `read` and `readAll` return repository results directly, and `read` throws
 * NotFoundException when nothing is stored.
 */
package com.talnonex.app.services;

import com.talnonex.app.repositories.HistoryRepository;
import com.talnonex.domain.enums.PlaylistEventTypeEnum;
import com.talnonex.domain.models.PlaylistHistoryEventModel;
import com.talnonex.domain.models.PlaylistHistoryModel;
import com.talnonex.domain.models.PlaylistHistoryVideoModel;
import com.talnonex.domain.models.PlaylistItemModel;
import com.talnonex.infra.exceptions.NotFoundException;
import com.talnonex.utils.PlaylistUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryService {
    private static final Logger LOGGER = LoggerFactory.getLogger(HistoryService.class);
    // Tope de eventos guardados por historial: al pasarlo se descartan los más viejos
    private static final int MAX_EVENTS = 2000;

    private final HistoryRepository repository;

    public HistoryService(HistoryRepository repository) {
        this.repository = repository;
    }

    public PlaylistHistoryModel read(String mediaId) {
        return repository.readHistory(mediaId).orElseThrow(NotFoundException::new);
    }

    public List<PlaylistHistoryModel> readAll() {
        return repository.readHistories();
    }

    /**
     * For each current item that `PlaylistUtils.gone` reports, takes the stored video with that id
     * if one exists and still has a title, keyed by `videoId` in item order. With no stored
     * history the map stays empty.
     */
    public Map<String, PlaylistHistoryVideoModel> remembered(String mediaId, List<PlaylistItemModel> items) {
        Map<String, PlaylistHistoryVideoModel> remembered = new LinkedHashMap<>();
        repository.readHistory(mediaId).ifPresent(history -> {
            Map<String, PlaylistHistoryVideoModel> videos = byVideo(history.videos());
            items.stream()
                .filter(item -> item.videoId() != null && PlaylistUtils.gone(item.availability()))
                .map(item -> videos.get(item.videoId()))
                .filter(video -> video != null && video.title() != null)
                .forEach(video -> remembered.put(video.videoId(), video));
        });
        return remembered;
    }

    /**
     * Synchronized because each call reads, rebuilds and saves the whole history. Without the
     * lock, two concurrent calls could start from the same stored copy, and the later save would
     * drop the other call's events.
     */
    public synchronized void record(String mediaId, String title, List<PlaylistItemModel> items) {
        long now = System.currentTimeMillis();
        PlaylistHistoryModel stored = repository.readHistory(mediaId).orElse(null);
        Map<String, PlaylistHistoryVideoModel> videos = stored != null ? byVideo(stored.videos()) : new LinkedHashMap<>();
        // A new list is built so appending events never touches the list held by the stored model.
        List<PlaylistHistoryEventModel> events = stored != null ? new ArrayList<>(stored.events()) : new ArrayList<>();
        Map<String, PlaylistItemModel> current = new LinkedHashMap<>();
        // Un mismo video puede repetirse en la lista: cuenta solo su primera aparición
        items.stream()
            .filter(item -> item.videoId() != null)
            .forEach(item -> current.putIfAbsent(item.videoId(), item));

        // Every listed video is written back with `present` true and `lastSeenAt` set to `now`.
        // `firstSeenAt` is carried over from the known entry, even for a video that had been
        // removed and is listed again.
        for (PlaylistItemModel item : current.values()) {
            PlaylistHistoryVideoModel known = videos.get(item.videoId());
            boolean gone = PlaylistUtils.gone(item.availability());
            // Solo hay eventos si el historial ya existía: la primera lectura solo crea el snapshot
            if (stored != null) {
                PlaylistEventTypeEnum event = event(known, gone);
                if (event != null) {
                    events.add(new PlaylistHistoryEventModel(item.videoId(), event, now));
                }
            }
            // Si el video ya no está disponible se conservan el título y el canal conocidos de antes
            videos.put(item.videoId(), new PlaylistHistoryVideoModel(
                item.videoId(),
                gone ? (known != null ? known.title() : null) : item.title(),
                gone ? (known != null ? known.channelTitle() : null) : item.channelTitle(),
                item.availability(),
                true,
                known != null ? known.firstSeenAt() : now,
                now
            ));
        }

        // Videos still marked present but missing from this listing get one REMOVED event and are
        // saved with `present` false, keeping their title and `lastSeenAt`. Later listings
        // therefore do not repeat REMOVED, and `event` treats a return as ADDED. On the first
        // recording every stored video is in `current`, so nothing is removed.
        for (PlaylistHistoryVideoModel video : List.copyOf(videos.values())) {
            if (video.present() && !current.containsKey(video.videoId())) {
                events.add(new PlaylistHistoryEventModel(video.videoId(), PlaylistEventTypeEnum.REMOVED, now));
                videos.put(video.videoId(), new PlaylistHistoryVideoModel(
                    video.videoId(), video.title(), video.channelTitle(), video.availability(), false,
                    video.firstSeenAt(), video.lastSeenAt()
                ));
            }
        }

        // Keeps only the newest MAX_EVENTS events; for example, 2005 events give `subList(5,
        // 2005)`, dropping the 5 oldest. `List.copyOf` below turns the sublist view into a
        // standalone list before saving.
        List<PlaylistHistoryEventModel> kept = events.size() > MAX_EVENTS
            ? events.subList(events.size() - MAX_EVENTS, events.size())
            : events;
        // A null title keeps the stored playlist name, or null when there is no stored history.
        String name = title != null ? title : (stored != null ? stored.title() : null);
        repository.saveHistory(new PlaylistHistoryModel(mediaId, name, List.copyOf(videos.values()), List.copyOf(kept)));

        if (stored == null) {
            LOGGER.info("Historial de la playlist <{}> iniciado con <{}> videos", mediaId, current.size());
        } else if (events.size() > stored.events().size()) {
            LOGGER.info("El historial de la playlist <{}> registró <{}> eventos", mediaId, events.size() - stored.events().size());
        }
    }

    /**
     * With no known entry, or one not present, the result is ADDED. A present entry moving from
     * not gone to gone gives GONE, and from gone to not gone gives BACK. Any other case returns
     * null, meaning no event; for example, a video that stays available produces nothing.
     */
    private PlaylistEventTypeEnum event(PlaylistHistoryVideoModel known, boolean gone) {
        if (known == null || !known.present()) {
            // Un video nuevo o que había sido quitado cuenta como agregado
            return PlaylistEventTypeEnum.ADDED;
        }
        boolean wasGone = PlaylistUtils.gone(known.availability());
        if (!wasGone && gone) {
            return PlaylistEventTypeEnum.GONE;
        }

        if (wasGone && !gone) {
            return PlaylistEventTypeEnum.BACK;
        }

        return null;
    }

    /**
     * A repeated `videoId` overwrites the earlier value but keeps the first position in the map's
     * iteration order.
     */
    private Map<String, PlaylistHistoryVideoModel> byVideo(List<PlaylistHistoryVideoModel> videos) {
        Map<String, PlaylistHistoryVideoModel> map = new LinkedHashMap<>();
        videos.forEach(video -> map.put(video.videoId(), video));
        return map;
    }
}
