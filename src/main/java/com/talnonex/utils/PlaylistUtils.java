/*
 * Turns playlist and video data into the derived values the rest of the program shows or filters
 * on: accent-free search text, label slugs, kind and status labels in Spanish, durations, links
 * and filter checks. Every method is static and stateless. Playlists are classified by `kind`,
 * which looks for hashtag-style marks in the title or description. A list of items is summed up by
 * `status`, which counts the non-available availabilities through `availabilityLabel` and the
 * `UNAVAILABLE` set. The two `matches` overloads apply optional filters in turn and then a
 * case-insensitive text search through the private `query` and `contains` helpers.
 */
package com.talnonex.utils;

import com.talnonex.domain.enums.PlaylistItemTypeEnum;
import com.talnonex.domain.enums.PlaylistKindEnum;
import com.talnonex.domain.enums.PlaylistPrivacyEnum;
import com.talnonex.domain.enums.VideoAvailabilityEnum;
import com.talnonex.domain.models.PlaylistItemModel;
import com.talnonex.domain.models.PlaylistModel;
import com.talnonex.domain.models.PlaylistStatusModel;

import java.text.Normalizer;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class PlaylistUtils {

    /**
     * These three sets cover the six availability values that `availabilityLabel` switches over
     * exhaustively, one set per value group, so any of them can be passed as the `availabilities`
     * filter of the item `matches`.
     */
    public static final Set<VideoAvailabilityEnum> AVAILABLE = Set.of(
            VideoAvailabilityEnum.AVAILABLE);
    public static final Set<VideoAvailabilityEnum> RESTRICTED = Set.of(
            VideoAvailabilityEnum.UNLISTED,
            VideoAvailabilityEnum.AGE_RESTRICTED);
    public static final Set<VideoAvailabilityEnum> UNAVAILABLE = Set.of(
            VideoAvailabilityEnum.DELETED,
            VideoAvailabilityEnum.PRIVATE,
            VideoAvailabilityEnum.NOT_EMBEDDABLE);

    private static final int LABEL_MAX_LENGTH = 100;
    private static final String PLAYLIST_URL = "https://www.youtube.com/playlist";
    private static final String WATCH_URL = "https://www.youtube.com/watch";

    // Marcas en el título o la descripción que excluyen la playlist (sin distinguir mayúsculas).
    private static final Pattern MIX_PATTERN = Pattern.compile("#mix(?![\\p{L}\\p{N}_])", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
    /**
     * As with `#mix`, the lookahead only accepts the tag when no letter, digit or underscore
     * follows, so "#OMIT!" matches but "#omitted" does not.
     */
    private static final Pattern OMIT_PATTERN = Pattern.compile("#omit(?![\\p{L}\\p{N}_])", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

    private PlaylistUtils() {
    }

    /**
     * Decomposes to NFD and strips the combining marks, so accents vanish, then lower-cases and
     * folds each run of non-alphanumerics into one space; for example "Café — Rock!" becomes "cafe
     * rock", and null becomes "".
     */
    public static String searchable(String value) {
        var normalized = Normalizer.normalize(Optional.ofNullable(value).orElse(""), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return normalized.toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .strip();
    }

    /**
     * An omit mark takes precedence only in evaluation order; either mark alone, in either text,
     * makes the playlist OMITTED, and anything else is GENRE.
     */
    public static PlaylistKindEnum kind(String title, String description) {
        var omitted = marked(OMIT_PATTERN, title, description) || marked(MIX_PATTERN, title, description);
        return omitted ? PlaylistKindEnum.OMITTED : PlaylistKindEnum.GENRE;
    }

    /**
     * Keeps everything before the last slash under "local/", so "a/b/song.mp3" gives "local/a/b"
     * and "song.mp3" gives "local"; `path` must not be null.
     */
    public static String localFolder(String path) {
        var slash = path.lastIndexOf('/');
        return slash < 0 ? "local" : "local/%s".formatted(path.substring(0, slash));
    }

    /**
     * Builds a slug from `searchable`, so "Café — Rock!" gives "cafe-rock"; the cut to 100
     * characters can end just after a hyphen, which is why trailing hyphens are trimmed
     * afterwards.
     */
    public static String labelName(String value) {
        var name = searchable(value).replace(' ', '-');
        return name.substring(0, Math.min(name.length(), LABEL_MAX_LENGTH)).replaceAll("-+$", "");
    }

    public static String kindLabel(PlaylistKindEnum kind) {
        return kind == null ? "" : switch (kind) {
            case GENRE -> "Genre";
            case OMITTED -> "Omitted";
        };
    }

    /**
     * Any value other than SONG, including null, is labelled as a video.
     */
    public static String typeLabel(PlaylistItemTypeEnum type) {
        return type == PlaylistItemTypeEnum.SONG ? "Canción" : "Video";
    }

    public static String availabilityLabel(VideoAvailabilityEnum availability) {
        if (availability == null) {
            return "";
        }
        return switch (availability) {
            case AVAILABLE -> "Disponible";
            case DELETED -> "Borrado";
            case PRIVATE -> "Privado";
            case UNLISTED -> "No listado";
            case AGE_RESTRICTED -> "Con restricción de edad";
            case NOT_EMBEDDABLE -> "No insertable";
        };
    }

    /**
     * Only non-null availabilities other than AVAILABLE are counted; when none remain, the result
     * is the all-in-order label with AVAILABLE as the level.
     */
    public static PlaylistStatusModel status(List<PlaylistItemModel> items) {
        Map<VideoAvailabilityEnum, Long> counts = items.stream()
                .filter(item -> item.availability() != null && item.availability() != VideoAvailabilityEnum.AVAILABLE)
                .collect(Collectors.groupingBy(PlaylistItemModel::availability,
                        () -> new EnumMap<>(VideoAvailabilityEnum.class),
                        Collectors.counting()));
        if (counts.isEmpty()) {
            return new PlaylistStatusModel("Todo en orden", VideoAvailabilityEnum.AVAILABLE);
        }
        // `EnumMap` keeps entries in enum declaration order, so three AGE_RESTRICTED items alone
        // give "Con restricción de edad: 3", and several kinds are joined with " · ".
        var label = counts.entrySet().stream()
                .map(entry -> "%s: %d".formatted(availabilityLabel(entry.getKey()), entry.getValue()))
                .collect(Collectors.joining(" · "));
        // Prefers the first counted value from `UNAVAILABLE`; if only restricted values were
        // counted, the first key in enum order is used, for example AGE_RESTRICTED in the case
        // above.
        var worst = counts.keySet().stream().filter(UNAVAILABLE::contains).findFirst()
                .orElse(counts.keySet().iterator().next());
        return new PlaylistStatusModel(label, worst);
    }

    /**
     * Hours are shown only when present: 3725 gives "1:02:05" and 65 gives "1:05", while zero or
     * negative input gives an empty string.
     */
    public static String duration(int seconds) {
        if (seconds <= 0) {
            return "";
        }
        var hours = seconds / 3600;
        var minutes = (seconds % 3600) / 60;
        var remainder = seconds % 60;
        return hours > 0 ? "%d:%02d:%02d".formatted(hours, minutes, remainder)
                : "%d:%02d".formatted(minutes, remainder);
    }

    public static String url(String playlistId) {
        return "%s?list=%s".formatted(PLAYLIST_URL, playlistId);
    }

    public static String watchUrl(String videoId, String playlistId) {
        return "%s?v=%s&list=%s".formatted(WATCH_URL, videoId, playlistId);
    }

    /**
     * Filters combine with AND; a null `kind` or `privacy`, or a blank search, skips that filter.
     */
    public static boolean matches(PlaylistModel playlist, String search, PlaylistKindEnum kind, PlaylistPrivacyEnum privacy) {
        if (kind != null && playlist.kind() != kind) {
            return false;
        }
        // The playlist keeps privacy as the enum's id value, so the comparison uses `id()` rather
        // than the enum itself.
        if (privacy != null && !privacy.id().equals(playlist.privacy())) {
            return false;
        }
        var query = query(search);
        if (query.isEmpty()) {
            return true;
        }
        // The search is a plain lower-case substring test on the raw texts, not on `searchable`,
        // so accents in the query must match the text.
        return contains(playlist.title(), query) || contains(playlist.description(), query);
    }

    public static boolean matches(PlaylistItemModel item, String search, Set<VideoAvailabilityEnum> availabilities, PlaylistItemTypeEnum type) {
        // A null set allows every availability; otherwise only the availabilities listed pass, and
        // the text search runs over the title and channel name.
        if (availabilities != null && !availabilities.contains(item.availability())) {
            return false;
        }
        if (type != null && item.type() != type) {
            return false;
        }
        var query = query(search);
        if (query.isEmpty()) {
            return true;
        }
        return contains(item.title(), query) || contains(item.channelTitle(), query);
    }

    /**
     * Only DELETED and PRIVATE count here; NOT_EMBEDDABLE is in `UNAVAILABLE` but is not gone.
     */
    public static boolean gone(VideoAvailabilityEnum availability) {
        return availability == VideoAvailabilityEnum.DELETED || availability == VideoAvailabilityEnum.PRIVATE;
    }

    /**
     * Copies every other field into a new model in constructor order, so a field added to
     * `PlaylistModel` needs adding here as well.
     */
    public static PlaylistModel withItemCount(PlaylistModel playlist, int itemCount) {
        return new PlaylistModel(playlist.id(), playlist.title(), playlist.description(), playlist.kind(),
                playlist.thumbnail(), playlist.privacy(), itemCount, playlist.publishedAt(), playlist.readAt());
    }

    private static String query(String search) {
        return Objects.requireNonNullElse(search, "").strip().toLowerCase(Locale.ROOT);
    }

    private static boolean contains(String text, String query) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * Null texts never match, so a playlist with neither title nor description is never marked.
     */
    private static boolean marked(Pattern pattern, String title, String description) {
        return title != null && pattern.matcher(title).find()
                || description != null && pattern.matcher(description).find();
    }
}
