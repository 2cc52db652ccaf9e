/*
 * Prepares label suggestion requests for an AI model and reads its answers back. Songs are split
 * into fixed-size batches. context builds one shared text of existing labels and labeled examples,
 * and request appends each batch's songs as tab-separated rows numbered from 0 within that batch.
 * suggestions decodes the JSON answer and maps each row index back to the list it is given, so
 * callers must pass the exact batch that was sent. estimatedTokens reuses batches and request to
 * size a whole run.
 */
package com.talnonex.utils;

import com.talnonex.domain.constants.LabelSuggestionConstants;
import com.talnonex.domain.dtos.LabelSuggestionsAnswerDto;
import com.talnonex.domain.dtos.SuggestedLabelDto;
import com.talnonex.domain.models.AiJsonRequestModel;
import com.talnonex.domain.models.CatalogLabelEntryModel;
import com.talnonex.domain.models.CatalogSongEntryModel;
import com.talnonex.domain.models.LabelSuggestionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Reglas puras de la sugerencia de etiquetas: lotes, textos enviados a la IA y correspondencia de sus respuestas con las canciones del catálogo.
 */
public final class LabelSuggestionUtils {
    
    private LabelSuggestionUtils() {
    }
    
    /**
     * Estima el número de tokens como la cuarta parte de los caracteres reales de la petición.
     */
    public static long estimatedTokens(List<CatalogSongEntryModel> songs, String context) {
        // Every batch resends the full context and instructions, so the cost grows with the number
        // of batches. Two batches of 4000 input characters plus 1000 instruction characters each
        // give 10000 / 4 = 2500; integer division drops any remainder.
        return batches(songs).stream()
                .mapToLong(batch -> request(batch, context).input().length() + LabelSuggestionConstants.INSTRUCTIONS.length())
                .sum() / 4;
    }
    
    public static List<List<CatalogSongEntryModel>> batches(List<CatalogSongEntryModel> songs) {
        List<List<CatalogSongEntryModel>> batches = new ArrayList<>();
        // The sublists are views of the input list: with a batch size of 50, 120 songs give 0–50,
        // 50–100 and 100–120. An empty list gives no batches and an estimate of 0.
        for (var start = 0; start < songs.size(); start += LabelSuggestionConstants.BATCH_SIZE) {
            batches.add(songs.subList(start, Math.min(start + LabelSuggestionConstants.BATCH_SIZE, songs.size())));
        }
        return batches;
    }
    
    /**
     * El catálogo con nombre y descripción de cada etiqueta, y hasta 100 canciones de ejemplo con sus etiquetas.
     */
    public static String context(List<CatalogSongEntryModel> songs, List<CatalogLabelEntryModel> labels) {
        // Collectors.toMap throws IllegalStateException if two labels share an id.
        Map<String, String> labelNamesById = labels.stream().collect(Collectors.toMap(CatalogLabelEntryModel::id, CatalogLabelEntryModel::name));
        var labelCatalog = labels.stream()
                .map(label -> label.description() != null ? "%s: %s".formatted(label.name(), label.description()) : label.name())
                .collect(Collectors.joining("\n"));
        // Song labels are ids. Only songs with at least one known id become examples, and unknown
        // ids are dropped from each example's label list.
        var examples = songs.stream()
                .filter(song -> song.labels().stream().anyMatch(labelNamesById::containsKey))
                .limit(LabelSuggestionConstants.MAX_EXAMPLES)
                .map(song -> "%s\t%s\t%s".formatted(
                        field(song.title()),
                        field(song.artist()),
                        song.labels().stream().map(labelNamesById::get).filter(Objects::nonNull).collect(Collectors.joining(", "))
                ))
                .collect(Collectors.joining("\n"));
        return "Labels already in use:\n%s\n\nExamples, as title, artist and labels:\n%s".formatted(labelCatalog, examples);
    }
    
    /**
     * El prompt de un lote: una canción por fila.
     */
    public static AiJsonRequestModel request(List<CatalogSongEntryModel> songs, String context) {
        List<String> lines = new ArrayList<>();
        // The row number is local to the batch and is the index the answer refers back to.
        for (var index = 0; index < songs.size(); index++) {
            var song = songs.get(index);
            lines.add("%d\t%s\t%s\t%s".formatted(
                    index,
                    field(song.title()),
                    field(song.artist()),
                    song.duration() != null ? song.duration() : ""
            ));
        }
        return new AiJsonRequestModel(
                LabelSuggestionConstants.INSTRUCTIONS,
                "%s\n\nSongs to label:\n%s".formatted(context, String.join("\n", lines)),
                LabelSuggestionConstants.SCHEMA_NAME,
                LabelSuggestionConstants.SCHEMA
        );
    }
    
    public static List<LabelSuggestionModel> suggestions(String jsonResponse, List<CatalogSongEntryModel> requestSongs) {
        List<LabelSuggestionModel> suggestions = new ArrayList<>();
        // A malformed answer fails here with the ExternalResponseException raised by JsonUtils.
        var response = JsonUtils.decode(jsonResponse, LabelSuggestionsAnswerDto.class);
        for (var answerSong : response.songs()) {
            // Answers with an out-of-range index or no labels are skipped without error.
            if (answerSong.index() < 0 || answerSong.index() >= requestSongs.size() || answerSong.labels() == null) {
                continue;
            }
            // The limit applies before the set removes duplicates, so a repeated normalized name
            // still uses up one of the MAX_LABELS slots.
            var trustedNames = answerSong.labels().stream()
                    .filter(label -> label.confidence() >= LabelSuggestionConstants.MIN_CONFIDENCE)
                    .map(SuggestedLabelDto::name)
                    .map(PlaylistUtils::labelName)
                    .filter(name -> !name.isEmpty())
                    .limit(LabelSuggestionConstants.MAX_LABELS)
                    .collect(Collectors.toSet());
            for (var answerLabel : answerSong.labels()) {
                var labelName = PlaylistUtils.labelName(answerLabel.name());
                // remove succeeds only the first time, so each name is emitted once, in answer
                // order. The confidence check stops a low-confidence duplicate that appears
                // earlier from claiming the name with its lower score.
                if (answerLabel.confidence() >= LabelSuggestionConstants.MIN_CONFIDENCE && trustedNames.remove(labelName)) {
                    suggestions.add(new LabelSuggestionModel(
                            requestSongs.get(answerSong.index()).id(),
                            labelName,
                            answerLabel.confidence()
                    ));
                }
            }
        }
        return suggestions;
    }
    
    private static String field(String value) {
        // Tabs and newlines inside titles or artists collapse to single spaces so they cannot
        // split the tab-separated rows; null becomes empty.
        return value == null ? "" : value.replaceAll("\\s+", " ").strip();
    }
}
