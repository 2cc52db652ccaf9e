/*
 * Holds the prompt and output schema for turning an owner's written request into smart-list rules.
 * The schema asks for a name, an explanation, groups of conditions with an exclude flag, a sort, a
 * limit and a list of unsupported parts. Condition value, min and max are all strings, so numbers,
 * booleans and years arrive as text, and an empty string marks a part the operator leaves unused.
 * MAX_FOLDERS is declared here, but the prompt does not mention it.
 */
package com.talnonex.domain.constants;

import java.util.List;
import java.util.Map;

/**
 * Constantes del redactor de listas inteligentes con IA, que traduce una petición del dueño a las reglas de una
 * lista inteligente.
 */
public final class SmartListDraftConstants {

    /** Carpetas máximas que se envían. */
    public static final int MAX_FOLDERS = 200;

    /** Nombre del esquema de salida. */
    public static final String SCHEMA_NAME = "smart_list";

    /**
     * Unlike the other prompt constants, this text has no placeholders and is used as written. The
     * 13 condition fields, the five operators and the nine sort fields it names match the schema
     * enums, so adding one means changing both. For example, "songs from 3 to 5 minutes" becomes
     * two include groups, one with duration between min 180 and max empty, and one with duration
     * between min empty and max 300. "Two hours" becomes a limit of 120 / 4 = 30 songs.
     */
    public static final String INSTRUCTIONS = """
            You turn a request written by the owner of a personal music collection into the rules of a smart list.

            A smart list never stores songs: it keeps every song of the collection that passes all of its groups. A group passes when the song matches any of its conditions, and an exclude group passes when the song matches none of them. So "spanish or reggaeton, without the ones I dislike" is one include group with two conditions and one exclude group.

            Each condition has a field, an operator and its values, written as text. Leave a value as an empty string when the operator does not use it. The only valid combinations are:
            - title or artist, operator contains or is: value is the text to look for. Operator missing: the field is empty.
            - label, operator is: value is the name of a label in use, written exactly as listed. Operator missing: the song has no labels.
            - liked, operator is: value is true or false.
            - rating, operator is: value is a whole number from 1 to 5. Operator between: min and/or max from 1 to 5. Operator missing: the song has no rating.
            - duration, operator between: min and/or max in seconds. Operator missing: the duration is unknown.
            - added, operator within: value is a number of days, for songs added in the last days. Operator missing: the date is unknown.
            - published, the date the video was uploaded to YouTube, only known for YouTube songs. Operator between: min and/or max as a year, such as 2010, and both bounds include their whole year. Operator within: value is a number of days, for videos uploaded in the last days. Operator missing: the date is unknown, as for every local song. In a current list its bounds are milliseconds since the epoch.
            - plays, operator is: value is a whole number of times the song was played through on the phone, so 0 is never played. Operator between: min and/or max.
            - skips, operator is: value is a whole number of times the song was skipped in its first 30 seconds on the phone. Operator between: min and/or max.
            - played, operator within: value is a number of days, for songs played in the last days. Operator missing: the song never played. "Not played in three months" is an exclude group with played within 90.
            - collection, operator is: value is youtube or local.
            - folder, operator is: value is the id of a folder, written exactly as listed, and it also matches what is inside that folder. Operator contains: value is part of a folder id.

            A between condition sets one bound and leaves the other empty, so a range is two groups, one with min and one with max.

            The input lists the labels in use, each with what it means to the owner when there is a description, and how many songs have it; the folders, each with its id, its name and its songs; and a summary of the collection. A description is what the owner says the label means, so it decides over the name. When the input has a current list, the request changes that list instead of starting a new one.

            Rules:
            - Use only labels and folders from the input. A YouTube playlist is a folder, and its name tells its genre.
            - The rules cannot use the release year, the genre tag or the language of a song unless a label or a folder holds it. published is only the upload date of a video, and a reupload can be far newer than its song, so use it only when the request asks for when a video was uploaded, or say in unsupported that it stands in for the release year. Write every part of the request the rules cannot express in unsupported, in Spanish, and leave it out of the rules.
            - sort is title or artist ascending, added, published, rating, duration, plays, skips or played in either direction. Most played is plays descending and recently played is played descending. Pick what the request suggests, or title ascending.
            - limit is the maximum number of songs, or 0 for no limit. A limit in time, such as two hours, is turned into songs at about 4 minutes each.
            - name is a short name for the list, in Spanish.
            - explanation tells the owner in one or two sentences, in Spanish, what the list keeps.""";

    /**
     * Esquema de salida.
     */
    public static final Map<String, Object> SCHEMA = Map.of(
            "type", "object",
            "additionalProperties", false,
            "properties", Map.of(
                    "name", Map.of("type", "string"),
                    "explanation", Map.of("type", "string"),
                    "groups", Map.of(
                            "type", "array",
                            "items", Map.of(
                                    "type", "object",
                                    "additionalProperties", false,
                                    "properties", Map.of(
                                            "exclude", Map.of("type", "boolean"),
                                            "conditions", Map.of(
                                                    "type", "array",
                                                    "items", Map.of(
                                                            "type", "object",
                                                            "additionalProperties", false,
                                                            "properties", Map.of(
                                                                    "field", Map.of("type", "string", "enum",
                                                                            List.of("title", "artist", "label", "liked", "rating",
                                                                                    "duration", "added", "published",
                                                                                    "collection", "folder", "plays", "skips",
                                                                                    "played")),
                                                                    "operator", Map.of("type", "string", "enum",
                                                                            List.of("is", "contains", "missing", "between", "within")),
                                                                    "value", Map.of("type", "string"),
                                                                    "min", Map.of("type", "string"),
                                                                    "max", Map.of("type", "string")),
                                                            "required", List.of("field", "operator", "value", "min", "max")))),
                                    "required", List.of("exclude", "conditions"))),
                    "sort", Map.of(
                            "type", "object",
                            "additionalProperties", false,
                            "properties", Map.of(
                                    "field", Map.of("type", "string", "enum",
                                            List.of("title", "artist", "added", "published", "rating", "duration", "plays", "skips", "played")),
                                    "direction", Map.of("type", "string", "enum", List.of("asc", "desc"))),
                            "required", List.of("field", "direction")),
                    "limit", Map.of("type", "integer"),
                    "unsupported", Map.of("type", "array", "items", Map.of("type", "string"))),
            "required", List.of("name", "explanation", "groups", "sort", "limit", "unsupported"));

    /**
     * Private, so the class only holds constants and is never instantiated.
     */
    private SmartListDraftConstants() {
    }
}
