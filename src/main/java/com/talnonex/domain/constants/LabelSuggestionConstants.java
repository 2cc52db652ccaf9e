/*
 * Sets up AI label suggestion: the prompt tells the model how to read labels in use, labeled
 * examples and numbered songs, and SCHEMA fixes the reply shape. Each song in the reply has an
 * index plus labels, each with a name and a confidence. Every object forbids extra properties and
 * requires all of its own. The schema does not cap how many labels a song gets or the confidence
 * range; only the prompt states those limits. MAX_LABELS and MIN_CONFIDENCE are written into the
 * prompt text.
 */
package com.talnonex.domain.constants;

import java.util.List;
import java.util.Map;

/**
 * Constantes de las sugerencias de etiquetas con IA. El modelo se apoya en las etiquetas que el dueño ya usa y en
 * los ejemplos que ya etiquetó.
 */
public final class LabelSuggestionConstants {

    /** Confianza mínima (0-100) para que una sugerencia se muestre. */
    public static final int MIN_CONFIDENCE = 70;

    /** Etiquetas máximas por canción. */
    public static final int MAX_LABELS = 3;

    /** Canciones por llamada. */
    public static final int BATCH_SIZE = 300;

    /** Máximo de ejemplos de canciones etiquetadas en el contexto. */
    public static final int MAX_EXAMPLES = 100;

    /** Nombre del esquema de salida. */
    public static final String SCHEMA_NAME = "song_labels";

    /**
     * formatted fills the placeholders in order: the first %d becomes MAX_LABELS and the second
     * MIN_CONFIDENCE. The prompt therefore reads "at most 3 labels" and "below 70"; swapping the
     * arguments would swap these limits.
     */
    public static final String INSTRUCTIONS = """
            You suggest labels for the songs of a personal music collection.

            A label is a free name the owner uses to classify songs for listening, such as a genre, a mood, a language, an activity or an occasion. It never repeats the artist or the title of a song.

            The input holds the labels already in use, examples of songs the owner labeled, which show what those labels mean to the owner, and the songs to label. Each label in use is one line: its name, followed by a colon and its description when it has one. A description is what the owner says the label means, so it decides over the name and the examples. Each song to label is one line: its index, title, artist and duration in seconds, separated by tabs. The artist may be a YouTube channel and the title may be the name of a file. A field is empty when it is unknown.

            Rules:
            - Prefer the labels already in use. Create a new one only when several songs of the list would share it.
            - A label is written in lowercase, with dashes between words, and in the language of the labels already in use.
            - A song gets at most %d labels.
            - Use your musical knowledge of the song and of the artist. Leave out a song you do not recognize.
            - confidence is how sure you are, from 0 to 100. Leave out any label below %d.
            - Use each index once and only indexes from the input.
            - When no song can be labeled, answer an empty list of songs.""".formatted(MAX_LABELS, MIN_CONFIDENCE);

    /**
     * Esquema de salida.
     */
    public static final Map<String, Object> SCHEMA = Map.of(
            "type", "object",
            "additionalProperties", false,
            "properties", Map.of(
                    "songs", Map.of(
                            "type", "array",
                            "items", Map.of(
                                    "type", "object",
                                    "additionalProperties", false,
                                    "properties", Map.of(
                                            "index", Map.of("type", "integer"),
                                            "labels", Map.of(
                                                    "type", "array",
                                                    "items", Map.of(
                                                            "type", "object",
                                                            "additionalProperties", false,
                                                            "properties", Map.of(
                                                                    "name", Map.of("type", "string"),
                                                                    "confidence", Map.of("type", "integer")),
                                                            "required", List.of("name", "confidence")))),
                                    "required", List.of("index", "labels")))),
            "required", List.of("songs"));

    /**
     * Private, so the class only holds constants and is never instantiated.
     */
    private LabelSuggestionConstants() {
    }
}
