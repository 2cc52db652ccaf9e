/*
 * Turns playlist items and local songs into AI requests for duplicate detection, and validates the
 * AI's JSON answers back into groups of item ids. For a playlist, candidates dedupes and sorts the
 * videos, request numbers them by position, and modelGroups maps the answer's indexes back through
 * that same list, so the list given to both must be identical and in the same order. For local
 * music, localMusicPlan settles clear reuploads itself and narrows the rest down,
 * localMusicRequest numbers videos first and songs after them, and localMusicGroups decodes
 * indexes with that same split. sameVideoGroups and merge build and unite final groups, the hash
 * methods sign requests, and withoutExceptions drops keys that are excepted against every other
 * key.
 */
package com.talnonex.utils;

import com.talnonex.domain.constants.DuplicatesConstants;
import com.talnonex.domain.dtos.DuplicatesAnswerDto;
import com.talnonex.domain.dtos.DuplicatesAnswerGroupDto;
import com.talnonex.domain.enums.AiProviderEnum;
import com.talnonex.domain.enums.DuplicateKindEnum;
import com.talnonex.domain.enums.DuplicateSourceEnum;
import com.talnonex.domain.enums.VideoAvailabilityEnum;
import com.talnonex.domain.models.AiJsonRequestModel;
import com.talnonex.domain.models.DuplicateGroupModel;
import com.talnonex.domain.models.DuplicatePairModel;
import com.talnonex.domain.models.LocalDuplicatesPlanModel;
import com.talnonex.domain.models.LocalSongModel;
import com.talnonex.domain.models.PlaylistItemModel;
import com.talnonex.infra.exceptions.BusinessException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Reglas puras para presentar y validar el análisis de duplicados.
 *
 * <p>La IA responde con un esquema JSON cuyos grupos son índices de la lista de candidatos.</p>
 */
public final class DuplicatesUtils {

    /**
     * Items whose availability is in this set are never offered to the model as candidates.
     */
    private static final Set<VideoAvailabilityEnum> EXCLUDED_AVAILABILITY = Set.of(
            VideoAvailabilityEnum.DELETED, VideoAvailabilityEnum.PRIVATE);

    /**
     * Only these kinds are accepted from the AI; a group with any other kind, SAME_VIDEO included,
     * is discarded.
     */
    private static final Set<DuplicateKindEnum> MODEL_KINDS = Set.of(
            DuplicateKindEnum.REUPLOAD, DuplicateKindEnum.VERSION, DuplicateKindEnum.COVER);

    /**
     * Divisor for estimateTokens, which rounds up, so 9 characters count as 3 tokens.
     */
    private static final int CHARACTERS_PER_TOKEN = 4;

    private DuplicatesUtils() {
    }

    /**
     * Deja un video por identificador, omitiendo entradas eliminadas o privadas,
     * ordenado por la clave de título.
     */
    public static List<PlaylistItemModel> candidates(List<PlaylistItemModel> items) {
        // The LinkedHashMap keeps the first item seen for each video id, so a later repeat never
        // replaces it; items without a video id are skipped.
        var byVideo = new LinkedHashMap<String, PlaylistItemModel>();
        for (PlaylistItemModel item : items) {
            if (item.videoId() != null && !EXCLUDED_AVAILABILITY.contains(item.availability())) {
                byVideo.putIfAbsent(item.videoId(), item);
            }
        }
        // Sorting by titleKey puts equal title keys next to each other; the resulting positions
        // are the indexes the model answers with, so modelGroups must receive exactly this list.
        return byVideo.values().stream()
                .sorted(Comparator.comparing(DuplicatesUtils::titleKey))
                .toList();
    }

    /**
     * Prepara la entrada del modelo: una fila por candidato, con tabuladores y saltos
     * de línea de los títulos reemplazados por espacios.
     */
    public static AiJsonRequestModel request(String title, List<PlaylistItemModel> candidates) {
        var lines = new ArrayList<String>();
        // Each row starts with the candidate's position, and modelGroup resolves answer indexes
        // with candidates.get(index), so this order is the contract with the answer.
        for (int index = 0; index < candidates.size(); index++) {
            PlaylistItemModel item = candidates.get(index);
            // cell turns tabs and line breaks into spaces, so a title cannot add a column or a
            // row: "A\tB" becomes "A B".
            lines.add(String.join("\t",
                    String.valueOf(index),
                    cell(item.title()),
                    cell(item.channelTitle()),
                    PlaylistUtils.duration(item.duration())));
        }
        // The input is a header line with the playlist title, a blank line, then one tab-separated
        // row per candidate.
        String input = "Playlist: %s\n\n%s".formatted(cell(title), String.join("\n", lines));
        return new AiJsonRequestModel(DuplicatesConstants.INSTRUCTIONS, input,
                DuplicatesConstants.SCHEMA_NAME, DuplicatesConstants.SCHEMA);
    }

    /**
     * Prepara la entrada del modelo con los videos seguidos de las canciones locales,
     * numerados de forma consecutiva.
     */
    public static AiJsonRequestModel localMusicRequest(List<PlaylistItemModel> videos, List<LocalSongModel> songs) {
        var lines = new ArrayList<String>();
        for (int index = 0; index < videos.size(); index++) {
            PlaylistItemModel item = videos.get(index);
            // Videos take indexes 0 to videos.size() - 1 and are labelled "youtube".
            lines.add(String.join("\t", String.valueOf(index), "youtube", cell(item.title()),
                    cell(item.channelTitle()), PlaylistUtils.duration(item.duration())));
        }
        for (int index = 0; index < songs.size(); index++) {
            LocalSongModel song = songs.get(index);
            // Song indexes continue after the videos: with 3 videos the first song is index 3, and
            // localMusicGroup subtracts videos.size() to find it again; a missing song duration is
            // formatted as 0.
            lines.add(String.join("\t", String.valueOf(videos.size() + index), "local", cell(song.title()),
                    cell(song.artist()),
                    PlaylistUtils.duration(Objects.requireNonNullElse(song.duration(), 0))));
        }
        return new AiJsonRequestModel(DuplicatesConstants.LOCAL_MUSIC_INSTRUCTIONS, String.join("\n", lines),
                DuplicatesConstants.SCHEMA_NAME, DuplicatesConstants.SCHEMA);
    }

    /**
     * Resuelve en la aplicación las reuploads evidentes y deja para el modelo
     * los videos y canciones restantes que comparten palabras, duración o artista.
     */
    public static LocalDuplicatesPlanModel localMusicPlan(List<PlaylistItemModel> videos, List<LocalSongModel> songs,
                                                          List<PlaylistItemModel> items) {
        // Each song is indexed under every key from songKeys, so a video can hit it by the whole
        // compacted title or by a long enough part of a " - " title.
        var songsByKey = new HashMap<String, List<LocalSongModel>>();
        for (LocalSongModel song : songs) {
            for (String key : songKeys(song.title(), song.artist())) {
                songsByKey.computeIfAbsent(key, ignored -> new ArrayList<>()).add(song);
            }
        }
        // Artist names per song path, taken from the artist tag or, without one, from the folder
        // names in the path.
        var songArtists = songArtists(songs);
        // All playlist items of a video join its group, not only the candidate, so repeated items
        // of that video are grouped as well.
        var itemIdsByVideo = new HashMap<String, List<String>>();
        for (PlaylistItemModel item : items) {
            itemIdsByVideo.computeIfAbsent(item.videoId(), ignored -> new ArrayList<>()).add(item.id());
        }
        var groups = new ArrayList<DuplicateGroupModel>();
        var matchedVideos = new HashSet<String>();
        var matchedSongs = new HashSet<String>();
        // A local reupload needs all three at once: a shared key, durations within
        // LOCAL_MATCH_SECONDS and an overlapping artist name.
        for (PlaylistItemModel video : videos) {
            var channelNames = channelNames(video.channelTitle());
            // The LinkedHashSet keeps each song once even when several keys hit it, in first-match
            // order.
            var matches = new LinkedHashSet<LocalSongModel>();
            for (String key : songKeys(video.title(), video.channelTitle())) {
                for (LocalSongModel song : songsByKey.getOrDefault(key, List.of())) {
                    if (close(video.duration(), song.duration(), DuplicatesConstants.LOCAL_MATCH_SECONDS) && sameArtist(channelNames, song, songArtists)) {
                        matches.add(song);
                    }
                }
            }
            if (matches.isEmpty()) {
                continue;
            }
            // The group lists the video's item ids first, then one id per matched song built with
            // localSongId.
            var itemIds = new ArrayList<>(itemIdsByVideo.getOrDefault(video.videoId(), List.of()));
            for (LocalSongModel song : matches) {
                itemIds.add(localSongId(song.path()));
            }
            groups.add(new DuplicateGroupModel(List.copyOf(itemIds), DuplicateKindEnum.REUPLOAD, 100,
                    DuplicatesConstants.LOCAL_MATCH_EXPLANATION, List.of(DuplicateSourceEnum.LOCAL)));
            matchedVideos.add(video.videoId());
            matches.forEach(song -> matchedSongs.add(song.path()));
        }
        // Matched videos and songs are removed so that blocked only pairs up what is still
        // unresolved.
        var leftVideos = videos.stream().filter(video -> !matchedVideos.contains(video.videoId())).toList();
        var leftSongs = songs.stream().filter(song -> !matchedSongs.contains(song.path())).toList();
        return blocked(groups, leftVideos, leftSongs, songArtists);
    }

    /**
     * Define el orden estable de las canciones dentro de su solicitud a la IA.
     */
    public static List<LocalSongModel> localCandidates(List<LocalSongModel> songs) {
        // Songs are sorted by title key, with the path breaking ties, so equal keys still get a
        // fixed order.
        return songs.stream()
                .sorted(Comparator.comparing((LocalSongModel song) -> titleKey(song.title(), song.artist()))
                        .thenComparing(LocalSongModel::path))
                .toList();
    }

    /** Convierte la ruta del sistema en un identificador estable dentro de la playlist. */
    public static String localSongId(String path) {
        // The prefix keeps song ids apart from playlist item ids inside the same group.
        return "%s%s".formatted(DuplicatesConstants.LOCAL_SONG_PREFIX, path);
    }

    /**
     * Convierte grupos que mezclan videos y canciones al contrato final. La IA
     * no recibe rutas ni ids crudos; solo una respuesta válida puede avanzar.
     */
    public static Optional<List<DuplicateGroupModel>> localMusicGroups(String text, List<PlaylistItemModel> videos,
                                                                      List<LocalSongModel> songs,
                                                                      List<PlaylistItemModel> items) {
        DuplicatesAnswerDto answer;
        try {
            answer = JsonUtils.decode(text, DuplicatesAnswerDto.class);
        } catch (BusinessException exception) {
            // A decoding failure rejects the whole answer, which differs from an answer whose
            // groups are all invalid.
            return Optional.empty();
        }
        if (answer.groups() == null) {
            return Optional.empty();
        }
        // Invalid groups are dropped one by one, so a valid answer can yield a present but empty
        // list.
        return Optional.of(answer.groups().stream()
                .map(group -> localMusicGroup(group, videos, songs, items))
                .flatMap(Optional::stream)
                .toList());
    }

    /** Aproxima los tokens de entrada sin depender de un tokenizer por modelo. */
    public static long estimateTokens(AiJsonRequestModel request) {
        // Counts the characters of the instructions, the input and the encoded schema.
        int characters = request.instructions().length()
                + request.input().length()
                + JsonUtils.encode(request.schema()).length();
        // Ceiling division: 10 characters give (10 + 3) / 4 = 3 tokens, and 0 characters give 0.
        return (characters + CHARACTERS_PER_TOKEN - 1) / CHARACTERS_PER_TOKEN;
    }

    /** Huella del proveedor, el modelo y la solicitud. */
    public static String fingerprint(AiProviderEnum provider, AiJsonRequestModel request) {
        // Any change in provider id, model, instructions, schema name or input changes the hash;
        // the schema body itself is not part of it.
        return sha256(String.join("\n", provider.id(), provider.model(), request.instructions(),
                request.schemaName(), request.input()));
    }

    /** Firma de la entrada enviada al modelo. */
    public static String listHash(AiJsonRequestModel request) {
        // Only the input is hashed, so this changes with the listed content but not with the
        // provider or the instructions.
        return sha256(request.input());
    }

    /**
     * Agrupa la presencia de un mismo video en varios ítems de la playlist.
     * Se calcula localmente porque la duplicidad exacta no depende de la IA.
     */
    public static List<DuplicateGroupModel> sameVideoGroups(List<PlaylistItemModel> items) {
        // Item ids are grouped by video id in first-seen order; items without a video id are
        // ignored.
        var byVideo = new LinkedHashMap<String, List<String>>();
        for (PlaylistItemModel item : items) {
            if (item.videoId() != null) {
                byVideo.computeIfAbsent(item.videoId(), ignored -> new ArrayList<>()).add(item.id());
            }
        }
        // Only a video present in more than one item forms a SAME_VIDEO group, with confidence 100
        // and LOCAL source.
        return byVideo.values().stream()
                .filter(itemIds -> itemIds.size() > 1)
                .map(itemIds -> new DuplicateGroupModel(List.copyOf(itemIds), DuplicateKindEnum.SAME_VIDEO,
                        100, DuplicatesConstants.SAME_VIDEO_EXPLANATION, List.of(DuplicateSourceEnum.LOCAL)))
                .toList();
    }

    /**
     * Valida el JSON devuelto por la IA y lo traduce a identificadores de ítems.
     * Un JSON inválido anula la respuesta; los grupos inconsistentes se descartan.
     */
    public static Optional<List<DuplicateGroupModel>> modelGroups(String text, List<PlaylistItemModel> candidates,
                                                                  List<PlaylistItemModel> items) {
        DuplicatesAnswerDto answer;
        try {
            answer = JsonUtils.decode(text, DuplicatesAnswerDto.class);
        } catch (BusinessException exception) {
            return Optional.empty();
        }
        // An answer without a groups array is rejected as a whole.
        if (answer.groups() == null) {
            return Optional.empty();
        }
        return Optional.of(answer.groups().stream()
                .map(group -> modelGroup(group, candidates, items))
                .flatMap(Optional::stream)
                .toList());
    }

    /**
     * Une los grupos que comparten ítems, juntando sus orígenes y explicaciones.
     */
    public static List<DuplicateGroupModel> merge(List<DuplicateGroupModel> groups) {
        // Each incoming group absorbs every merged group that shares an item id with it, so chains
        // collapse: A{1,2}, B{3}, C{2,3} end as one group with items 2, 3, 1.
        var merged = new ArrayList<DuplicateGroupModel>();
        for (DuplicateGroupModel group : groups) {
            var overlapping = merged.stream()
                    .filter(candidate -> candidate.itemIds().stream().anyMatch(group.itemIds()::contains))
                    .toList();
            var result = group;
            for (DuplicateGroupModel existing : overlapping) {
                result = combine(result, existing);
            }
            // Absorbed groups are removed and the combined one is appended last, so output order
            // follows when each final group was last extended.
            merged = new ArrayList<>(merged.stream().filter(kept -> !overlapping.contains(kept)).toList());
            merged.add(result);
        }
        return merged;
    }

    /**
     * Clave de título sin texto entre corchetes y sin el prefijo del artista del canal.
     */
    public static String titleKey(PlaylistItemModel item) {
        return titleKey(item.title(), item.channelTitle());
    }

    /** Versión textual de la clave de títulos para música local. */
    public static String titleKey(String rawTitle, String rawChannel) {
        // Bracketed text is replaced by spaces before plain lowercases the title, removes accents
        // and turns punctuation other than hyphens into spaces.
        String title = plain(DuplicatesConstants.BRACKETED_TEXT.matcher(
                Optional.ofNullable(rawTitle).orElse("")).replaceAll(" "));
        // The channel is normalized the same way, then CHANNEL_NOISE matches are removed before it
        // is compared with the title prefix.
        String channel = DuplicatesConstants.CHANNEL_NOISE.matcher(
                plain(Optional.ofNullable(rawChannel).orElse(""))).replaceAll("");
        // Only the first " - " is considered; without one the normalized title is the key.
        int separator = title.indexOf(" - ");
        if (separator < 0) {
            return title;
        }
        // Prefix and channel are compacted and compared by containment in either direction: title
        // "artist name - song" with channel "artistname" gives "song". If either side is empty,
        // the full title is kept.
        String prefix = compact(title.substring(0, separator));
        String artist = compact(channel);
        String rest = title.substring(separator + 3).strip();
        return !artist.isEmpty() && !prefix.isEmpty()
                && (prefix.contains(artist) || artist.contains(prefix))
                ? rest
                : title;
    }

    /**
     * Orders the two ids lexicographically, so pair("b", "a") and pair("a", "b") are the same key
     * in an exceptions set.
     */
    public static DuplicatePairModel pair(String first, String second) {
        return first.compareTo(second) <= 0
                ? new DuplicatePairModel(first, second)
                : new DuplicatePairModel(second, first);
    }

    /** Quita los videos marcados como excepción con todos los demás videos del grupo. */
    public static List<PlaylistItemModel> withoutExceptions(List<PlaylistItemModel> items,
                                                            Set<DuplicatePairModel> exceptions) {
        return withoutExceptions(items, PlaylistItemModel::videoId, exceptions);
    }

    /** Aplica la regla de grupo completo tanto a videos como a canciones. */
    public static <T> List<T> withoutExceptions(List<T> items, Function<T, String> key,
                                                Set<DuplicatePairModel> exceptions) {
        // Distinct non-null keys in first-seen order; with fewer than two there is no pair to
        // except, so the list is returned as is.
        var keys = items.stream().map(key).filter(Objects::nonNull).collect(
                java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        if (exceptions.isEmpty() || keys.size() < 2) {
            return items;
        }
        // A key is dropped only when it is excepted against every other key: keys a, b, c with
        // exceptions {a,b} and {a,c} drop a but keep b and c, since {b,c} is absent. Items with a
        // null key are kept.
        var excluded = keys.stream()
                .filter(one -> keys.stream()
                        .filter(other -> !other.equals(one))
                        .allMatch(other -> exceptions.contains(pair(one, other))))
                .collect(java.util.stream.Collectors.toSet());
        return items.stream().filter(item -> !excluded.contains(key.apply(item))).toList();
    }

    private static Optional<DuplicateGroupModel> modelGroup(DuplicatesAnswerGroupDto group,
                                                            List<PlaylistItemModel> candidates,
                                                            List<PlaylistItemModel> items) {
        // A group needs items, an explanation and a confidence between MIN_CONFIDENCE and 100,
        // both inclusive.
        if (group.items() == null || group.explanation() == null || group.confidence() == null
                || group.confidence() < DuplicatesConstants.MIN_CONFIDENCE || group.confidence() > 100) {
            return Optional.empty();
        }
        Optional<DuplicateKindEnum> kind = DuplicateKindEnum.from(group.kind()).filter(MODEL_KINDS::contains);
        if (kind.isEmpty()) {
            return Optional.empty();
        }
        // Repeated indexes collapse, and at least two distinct indexes within the candidate list
        // are required, so [4, 4] is rejected.
        var indexes = new LinkedHashSet<>(group.items());
        if (indexes.size() < 2 || indexes.stream()
                .anyMatch(index -> index == null || index < 0 || index >= candidates.size())) {
            return Optional.empty();
        }
        // Indexes become video ids through candidates, then every playlist item of those videos is
        // included; the id order follows items, not the answer.
        var videoIds = indexes.stream()
                .map(index -> candidates.get(index).videoId())
                .collect(java.util.stream.Collectors.toSet());
        var itemIds = items.stream()
                .filter(item -> videoIds.contains(item.videoId()))
                .map(PlaylistItemModel::id)
                .toList();
        return Optional.of(new DuplicateGroupModel(itemIds, kind.get(), group.confidence(),
                group.explanation().strip(), List.of(DuplicateSourceEnum.AI)));
    }

    private static Optional<DuplicateGroupModel> localMusicGroup(DuplicatesAnswerGroupDto group,
                                                                 List<PlaylistItemModel> videos,
                                                                 List<LocalSongModel> songs,
                                                                 List<PlaylistItemModel> items) {
        // Same field and confidence checks as modelGroup.
        if (group.items() == null || group.explanation() == null || group.confidence() == null
                || group.confidence() < DuplicatesConstants.MIN_CONFIDENCE || group.confidence() > 100) {
            return Optional.empty();
        }
        Optional<DuplicateKindEnum> kind = DuplicateKindEnum.from(group.kind()).filter(MODEL_KINDS::contains);
        if (kind.isEmpty()) {
            return Optional.empty();
        }
        // There is no two-index minimum here; instead the group must end up with at least one
        // video and at least one song, so a group of only videos or only songs is dropped.
        var indexes = new LinkedHashSet<>(group.items());
        if (indexes.stream().anyMatch(index -> index == null || index < 0
                || index >= videos.size() + songs.size())) {
            return Optional.empty();
        }
        // Indexes below videos.size() are videos and the rest are songs shifted by videos.size():
        // with 3 videos, index 4 is songs.get(1).
        var videoIds = indexes.stream().filter(index -> index < videos.size())
                .map(index -> videos.get(index).videoId()).collect(java.util.stream.Collectors.toSet());
        var songIds = indexes.stream().filter(index -> index >= videos.size())
                .map(index -> localSongId(songs.get(index - videos.size()).path())).toList();
        if (videoIds.isEmpty() || songIds.isEmpty()) {
            return Optional.empty();
        }
        // Playlist items of the chosen videos come first, then the song ids.
        var itemIds = new ArrayList<>(items.stream().filter(item -> videoIds.contains(item.videoId()))
                .map(PlaylistItemModel::id).toList());
        itemIds.addAll(songIds);
        return Optional.of(new DuplicateGroupModel(List.copyOf(itemIds), kind.get(), group.confidence(),
                group.explanation().strip(), List.of(DuplicateSourceEnum.AI)));
    }

    /**
     * Keeps only videos with at least one plausible song and the songs paired with any kept video,
     * so the AI request holds just these.
     */
    private static LocalDuplicatesPlanModel blocked(List<DuplicateGroupModel> groups, List<PlaylistItemModel> videos,
                                                    List<LocalSongModel> songs,
                                                    Map<String, Set<String>> songArtists) {
        var songsByWord = new HashMap<String, List<LocalSongModel>>();
        // The TreeMap allows a range query by duration; songs without a positive duration are left
        // out of it.
        var songsByDuration = new TreeMap<Integer, List<LocalSongModel>>();
        for (LocalSongModel song : songs) {
            for (String word : words(song.title(), song.artist())) {
                songsByWord.computeIfAbsent(word, ignored -> new ArrayList<>()).add(song);
            }
            if (song.duration() != null && song.duration() > 0) {
                songsByDuration.computeIfAbsent(song.duration(), ignored -> new ArrayList<>()).add(song);
            }
        }
        var keptVideos = new ArrayList<PlaylistItemModel>();
        var keptSongs = new HashSet<String>();
        for (PlaylistItemModel video : videos) {
            // Counts how many distinct words each song shares with the video.
            var shared = new HashMap<LocalSongModel, Integer>();
            for (String word : words(video.title(), video.channelTitle())) {
                for (LocalSongModel song : songsByWord.getOrDefault(word, List.of())) {
                    shared.merge(song, 1, Integer::sum);
                }
            }
            var paired = new HashSet<String>();
            shared.forEach((song, count) -> {
                // A song pairs when it shares two or more words, or one word and durations within
                // WORD_BLOCK_SECONDS.
                if (count > 1 || close(video.duration(), song.duration(), DuplicatesConstants.WORD_BLOCK_SECONDS)) {
                    paired.add(song.path());
                }
            });
            if (video.duration() > 0) {
                var channelNames = channelNames(video.channelTitle());
                // Songs within ARTIST_BLOCK_SECONDS either side, both bounds inclusive, also pair
                // when their artist overlaps the channel, even without a shared word.
                songsByDuration.subMap(video.duration() - DuplicatesConstants.ARTIST_BLOCK_SECONDS, true, video.duration() + DuplicatesConstants.ARTIST_BLOCK_SECONDS, true)
                        .values().stream().flatMap(List::stream)
                        .filter(song -> sameArtist(channelNames, song, songArtists))
                        .forEach(song -> paired.add(song.path()));
            }
            if (paired.isEmpty()) {
                continue;
            }
            keptVideos.add(video);
            keptSongs.addAll(paired);
        }
        // Kept songs stay in their input order, selected by path.
        return new LocalDuplicatesPlanModel(List.copyOf(groups), List.copyOf(keptVideos),
                songs.stream().filter(song -> keptSongs.contains(song.path())).toList());
    }

    private static Set<String> songKeys(String rawTitle, String rawArtist) {
        String title = songTitle(rawTitle, rawArtist);
        var keys = new LinkedHashSet<String>();
        // Keys are the whole compacted title plus each " - " part of at least four characters; the
        // empty key is removed so untitled songs are not indexed under "".
        keys.add(compact(title));
        if (title.contains(" - ")) {
            for (String part : title.split(" - ")) {
                String key = compact(part);
                if (key.length() >= 4) {
                    keys.add(key);
                }
            }
        }
        keys.remove("");
        return keys;
    }

    private static Set<String> words(String rawTitle, String rawArtist) {
        // Words are split on whitespace and hyphens and kept only with at least four characters
        // and when not in STOPWORDS.
        return java.util.Arrays.stream(songTitle(rawTitle, rawArtist).split("[\\s-]+"))
                .filter(word -> word.length() >= 4 && !DuplicatesConstants.STOPWORDS.contains(word))
                .collect(java.util.stream.Collectors.toSet());
    }

    private static String songTitle(String rawTitle, String rawArtist) {
        // Removes one leading TRACK_NUMBER match, bracketed text and the first FEATURING match,
        // then titleKey strips an artist prefix.
        String withoutNumber = DuplicatesConstants.TRACK_NUMBER.matcher(
                Optional.ofNullable(rawTitle).orElse("")).replaceFirst("");
        String withoutBrackets = DuplicatesConstants.BRACKETED_TEXT.matcher(withoutNumber).replaceAll(" ");
        return titleKey(DuplicatesConstants.FEATURING.matcher(withoutBrackets).replaceFirst(""), rawArtist);
    }

    private static boolean close(Integer first, Integer second, int seconds) {
        // Both durations must be positive; a null or zero duration never counts as close.
        return first != null && second != null && first > 0 && second > 0
                && Math.abs(first - second) <= seconds;
    }

    private static boolean sameArtist(Set<String> channelNames, LocalSongModel song,
                                      Map<String, Set<String>> songArtists) {
        // A video without channel names never matches an artist.
        if (channelNames.isEmpty()) {
            return false;
        }
        var songNames = songArtists.get(song.path());
        // Overlapping names must be at least 3 characters long with an artist tag and 4 when names
        // come from folders: channel "abc" matches tag "abcd", but not a folder named "abcd".
        int minLength = hasArtist(song) ? 3 : 4;
        return channelNames.stream().anyMatch(one -> songNames.stream().anyMatch(other ->
                Math.min(one.length(), other.length()) >= minLength
                        && (one.contains(other) || other.contains(one))));
    }

    private static Set<String> channelNames(String channel) {
        return artistNames(DuplicatesConstants.CHANNEL_NOISE.matcher(
                plain(Optional.ofNullable(channel).orElse(""))).replaceAll(""));
    }

    private static Map<String, Set<String>> songArtists(List<LocalSongModel> songs) {
        var artists = new HashMap<String, Set<String>>();
        for (LocalSongModel song : songs) {
            if (hasArtist(song)) {
                artists.put(song.path(), artistNames(plain(song.artist())));
                continue;
            }
            // Without an artist tag, every path segment split on "/" except the last, the file
            // name, becomes a compacted candidate name.
            String[] segments = song.path().split("/");
            artists.put(song.path(), java.util.Arrays.stream(segments, 0, segments.length - 1)
                    .map(segment -> compact(plain(segment))).collect(java.util.stream.Collectors.toSet()));
        }
        return artists;
    }

    private static boolean hasArtist(LocalSongModel song) {
        return song.artist() != null && !song.artist().isBlank();
    }

    private static Set<String> artistNames(String artist) {
        var names = new LinkedHashSet<String>();
        // The whole compacted name plus each part split by ARTIST_SEPARATOR; empty names are
        // removed.
        names.add(compact(artist));
        for (String name : DuplicatesConstants.ARTIST_SEPARATOR.split(artist)) {
            names.add(compact(name));
        }
        names.remove("");
        return names;
    }

    private static DuplicateGroupModel combine(DuplicateGroupModel left, DuplicateGroupModel right) {
        // The kind declared later in DuplicateKindEnum wins, confidence is the lower one, item ids
        // are the union with left first, and equal explanations are joined once.
        var kind = left.kind().ordinal() >= right.kind().ordinal() ? left.kind() : right.kind();
        var itemIds = new LinkedHashSet<String>(left.itemIds());
        var explanations = new LinkedHashSet<String>(List.of(left.explanation(), right.explanation()));
        itemIds.addAll(right.itemIds());
        // Sources are listed in enum declaration order, whatever order the two groups had.
        var sources = java.util.Arrays.stream(DuplicateSourceEnum.values())
                .filter(source -> left.sources().contains(source) || right.sources().contains(source))
                .toList();
        return new DuplicateGroupModel(List.copyOf(itemIds), kind,
                Math.min(left.confidence(), right.confidence()),
                String.join(" ", explanations), sources);
    }

    private static String plain(String value) {
        // NFD splits accented letters so removing marks turns "Canción" into "Canción" without its
        // accent, "cancion" after lowercasing.
        String withoutAccents = Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return withoutAccents.toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}-]+", " ")
                .replaceAll("\\s+", " ")
                .strip();
    }

    private static String compact(String value) {
        // Removes everything but letters and digits, spaces and hyphens included: "ab-c d" becomes
        // "abcd".
        return value.replaceAll("[^\\p{L}\\p{N}]+", "");
    }

    private static String cell(String value) {
        // A null value becomes an empty cell.
        return Optional.ofNullable(value).orElse("").replaceAll("[\\t\\r\\n]+", " ").strip();
    }

    private static String sha256(String value) {
        try {
            // HexFormat.of() writes lowercase hex, 64 characters for a SHA-256 digest.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            // A missing SHA-256 provider surfaces as a BusinessException.
            throw new BusinessException("SHA-256 no está disponible", exception);
        }
    }
}
