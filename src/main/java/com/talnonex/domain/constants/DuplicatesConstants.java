package com.talnonex.domain.constants;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Constantes de la búsqueda de canciones duplicadas.
 */
public final class DuplicatesConstants {

    /** Confianza mínima (0-100) para que un grupo se muestre. */
    public static final int MIN_CONFIDENCE = 70;

    /** Identificador reservado del análisis de todas las playlists. */
    public static final String ALL_PLAYLISTS_ID = "all";

    /** Nombre del análisis de todas las playlists. */
    public static final String ALL_PLAYLISTS_TITLE = "All genre playlists";

    /** Identificador reservado del análisis de las playlists junto con la música local. */
    public static final String LOCAL_MUSIC_ID = "local";

    /** Nombre del análisis de las playlists junto con la música local. */
    public static final String LOCAL_MUSIC_TITLE = "Genre playlists and local music";

    // Prefijo de los identificadores de canciones locales.
    public static final String LOCAL_SONG_PREFIX = "local:";

    /** Nombre del esquema de salida. */
    public static final String SCHEMA_NAME = "playlist_duplicates";

    /** Explicación de los grupos formados por el mismo vídeo repetido. */
    public static final String SAME_VIDEO_EXPLANATION = "The same YouTube video is listed more than once.";

    // Texto entre paréntesis, corchetes o llaves, y ruido al final del nombre de un canal.
    public static final Pattern BRACKETED_TEXT = Pattern.compile("[(\\[{][^)\\]}]*[)\\]}]");
    /**
     * Anchored at the end and case-sensitive, unlike FEATURING: "artist - topic" becomes "artist",
     * but "Artist VEVO" is left as is. With no word boundary, "artistvevo" also loses its suffix.
     */
    public static final Pattern CHANNEL_NOISE = Pattern.compile("\\s*(-\\s*topic|vevo|official|oficial)\\s*$");

    /** Explicación de las coincidencias locales por título, artista y duración. */
    public static final String LOCAL_MATCH_EXPLANATION = "The same title and artist with almost the same duration.";

    /** Tolerancia de duración, en segundos, para aceptar dos canciones como la misma. */
    public static final int LOCAL_MATCH_SECONDS = 5;

    // Tolerancias de duración en segundos y patrones de limpieza de títulos y artistas.
    public static final int ARTIST_BLOCK_SECONDS = 10;
    /**
     * In seconds, like ARTIST_BLOCK_SECONDS and LOCAL_MATCH_SECONDS.
     */
    public static final int WORD_BLOCK_SECONDS = 30;
    /**
     * Strips a leading track number only when whitespace follows it: "01. Song", "3 - Song", "12)
     * Song" and "07 Song" lose the prefix, while "01.Song" keeps it. A bare number without
     * punctuation is stripped only when it is two digits starting with 0, so a title such as "99
     * Red" keeps its number.
     */
    public static final Pattern TRACK_NUMBER = Pattern.compile("^\\s*(\\d{1,3}\\s*[.\\-_)]+|0\\d)\\s+");
    /**
     * Case-insensitive; cuts from the first feat, ft or featuring word to the end of the text, so
     * "Song feat. X (Live)" becomes "Song". Whitespace must come right before the word, so "Song
     * (feat. X)" is left untouched and "Softly" is never cut.
     */
    public static final Pattern FEATURING = Pattern.compile("(?i)\\s+(feat|ft|featuring)\\b.*$");
    /**
     * Splits an artist credit into names: "A & B, C ft. D" gives A, B, C and D. The words y, and,
     * x, con, feat and ft count only with whitespace on both sides, while the symbols split
     * anywhere, so a single name containing a slash or an ampersand is split as well.
     */
    public static final Pattern ARTIST_SEPARATOR = Pattern.compile(
            "(?i)\\s*(/|&|,|;|\\+|\\s+y\\s+|\\s+and\\s+|\\s+x\\s+|\\s+feat\\.?\\s+|\\s+ft\\.?\\s+|\\s+con\\s+)\\s*");
    /**
     * Set.of rejects duplicate entries when the class loads, so adding a word already listed fails
     * initialization. All entries are lowercase.
     */
    public static final Set<String> STOPWORDS = Set.of(
            "the", "and", "you", "your", "with", "from", "that", "this", "what", "when",
            "para", "pero", "como", "todo", "toda", "esta", "este", "eres", "porque",
            "feat", "remix", "live", "vivo", "version", "official", "oficial", "video",
            "audio", "letra", "lyrics", "edit", "radio", "original", "album", "remaster",
            "remastered", "extended", "salsa"
    );

    /**
     * Instrucciones del análisis de duplicados entre entradas de YouTube.
     */
    public static final String INSTRUCTIONS = """
            You find duplicates inside a list of YouTube entries, taken from one playlist or from several.

            Each line of the list is one entry: its index, title, channel and duration, separated by tabs. The duration is empty when it is unknown.

            Group the entries that are the same underlying song or content:
            - reupload: the same recording uploaded again, such as an official video, official audio, lyric video, visualizer or remastered upload, or titles that only differ in formatting, an artist prefix or the language of the metadata.
            - version: a different recording of the same song by the same artist, such as a live, acoustic, unplugged, remix, extended, radio edit or re-recorded version.
            - cover: the same song performed by a different artist.

            A matching title is not enough on its own. Entries by different artists that share a title are different songs unless you know they are the same composition. Different songs by the same artist are never duplicates. Use your musical knowledge, and use the duration as supporting evidence: two uploads of one recording last almost the same.

            Rules:
            - Search the whole list; it may hold many groups.
            - A group has at least two entries, uses each index once and only indexes from the input.
            - An entry belongs to one group at most.
            - kind describes the whole group; when its entries mix kinds, use the most distant one: cover over version over reupload.
            - confidence is how sure you are, from 0 to 100. Leave out any group below %d.
            - explanation is one short sentence in English that names the song and what differs between the entries.
            - When there are no duplicates, answer an empty list of groups.""".formatted(MIN_CONFIDENCE);

    // Instrucciones del análisis que busca canciones de la colección local que también están en YouTube;
    // cada grupo mezcla ambas fuentes.
    public static final String LOCAL_MUSIC_INSTRUCTIONS = """
            You find the songs of a local music collection that are also in a list of YouTube entries.

            Each line of the list is one song: its index, its source, title, artist and duration, separated by tabs. The source is youtube for an entry of a YouTube playlist, where the artist is the channel, and local for a file of the collection, where the title may be the name of the file when it has no tags and the artist may be empty. The duration is empty when it is unknown.

            Group the songs of both sources that are the same underlying song:
            - reupload: the same recording, such as an official video, official audio, lyric video or remastered upload of the song the file holds, or titles that only differ in formatting, an artist prefix, a track number or the language of the metadata.
            - version: a different recording of the same song by the same artist, such as a live, acoustic, unplugged, remix, extended, radio edit or re-recorded version.
            - cover: the same song performed by a different artist.

            A matching title is not enough on its own. Songs by different artists that share a title are different songs unless you know they are the same composition. Different songs by the same artist are never duplicates. Use your musical knowledge, and use the duration as supporting evidence: two copies of one recording last almost the same.

            Rules:
            - Search the whole list; it may hold many groups.
            - Every group holds at least one youtube song and at least one local song. Leave out duplicates found inside a single source.
            - A group uses each index once and only indexes from the input.
            - A song belongs to one group at most.
            - kind describes the whole group; when its songs mix kinds, use the most distant one: cover over version over reupload.
            - confidence is how sure you are, from 0 to 100. Leave out any group below %d.
            - explanation is one short sentence in English that names the song and what differs between the songs.
            - When there are no duplicates, answer an empty list of groups.""".formatted(MIN_CONFIDENCE);

    /**
     * Esquema de salida.
     */
    public static final Map<String, Object> SCHEMA = Map.of(
            "type", "object",
            "additionalProperties", false,
            "properties", Map.of(
                    "groups", Map.of(
                            "type", "array",
                            "items", Map.of(
                                    "type", "object",
                                    "additionalProperties", false,
                                    "properties", Map.of(
                                            "items", Map.of("type", "array", "items", Map.of("type", "integer")),
                                            "kind", Map.of("type", "string", "enum", List.of("reupload", "version", "cover")),
                                            "confidence", Map.of("type", "integer"),
                                            "explanation", Map.of("type", "string")),
                                    "required", List.of("items", "kind", "confidence", "explanation")))),
            "required", List.of("groups"));

    /**
     * Holds only constants; no instances.
     */
    private DuplicatesConstants() {
    }
}
