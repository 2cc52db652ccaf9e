package com.talnonex.utils;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Tipos MIME de los archivos que el navegador puede reproducir, según su extensión.
 */
public final class MediaTypeUtils {

    private static final Map<String, String> AUDIO = Map.of(
            "mp3", "audio/mpeg",
            "m4a", "audio/mp4",
            "aac", "audio/aac",
            "flac", "audio/flac",
            "wav", "audio/wav",
            "ogg", "audio/ogg",
            "opus", "audio/ogg"
    );
    private static final Map<String, String> VIDEO = Map.of(
            "mp4", "video/mp4",
            "m4v", "video/mp4",
            "webm", "video/webm"
    );

    private MediaTypeUtils() {
    }

    /**
     * Empty when the file isn't audio the player can play.
     */
    public static Optional<String> audio(Path file) {
        return Optional.ofNullable(AUDIO.get(extension(file)));
    }

    /**
     * Audio or video; empty when the browser can't play the file.
     */
    public static Optional<String> media(Path file) {
        return audio(file).or(() -> Optional.ofNullable(VIDEO.get(extension(file))));
    }

    private static String extension(Path file) {
        var name = file.getFileName() == null ? "" : file.getFileName().toString();
        var dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
