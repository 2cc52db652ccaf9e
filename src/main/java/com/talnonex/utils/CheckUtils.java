/*
 * Argument checks that throw IllegalStateException with a message naming the parameter when a
 * value is invalid. Every public check funnels into state. The URL and directory checks use
 * private predicates that turn parse errors and null input into false, so callers get the same
 * exception type either way.
 */
package com.talnonex.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

public final class CheckUtils {

    private static final List<String> YOUTUBE_HOSTS = List.of("youtube.com", "youtu.be");

    private CheckUtils() {
    }

    /**
     * Passing true does nothing; false throws with the given message.
     */
    public static void state(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }

    public static void notBlank(String value, String param) {
        state(value != null && !value.isBlank(), "<%s> no puede estar vacío".formatted(param));
    }

    /**
     * With min greater than zero, a null or blank value fails with the notBlank message first;
     * with min of zero, a null still fails the second check, so the third never sees null. Lengths
     * use the trimmed value, so "  ab " counts as 2.
     */
    public static void lengthBetween(String value, int min, int max, String param) {
        if (min > 0) notBlank(value, param);

        state(value != null && value.trim().length() >= min,
                "<%s> debe contener %d caracteres o más".formatted(param, min));

        state(value.trim().length() <= max,
                "<%s> debe contener %d caracteres o menos".formatted(param, max));
    }

    public static void startsWith(String value, String prefix, String param) {
        state(value != null && value.startsWith(prefix), "<%s> debe empezar por %s".formatted(param, prefix));
    }

    /**
     * A relative path such as "music" fails even when that folder exists.
     */
    public static void existingDirectory(String value, String param) {
        state(isExistingDirectory(value), "<%s> debe ser la ruta absoluta de una carpeta existente".formatted(param));
    }

    /**
     * Exige una URL http o https cuyo host sea youtube.com, youtu.be o un subdominio de ellos.
     */
    public static void youTubeUrl(String value, String param) {
        state(isYouTubeUrl(value), "<%s> debe ser una URL http o https de YouTube".formatted(param));
    }

    /**
     * Exige un color hexadecimal simple de seis dígitos en minúscula, por ejemplo {@code #e67e22}.
     */
    public static void hexColor(String value, String param) {
        // The pattern must match the whole string, so "#E67E22" and "#e67e22ff" are rejected.
        state(value != null && value.matches("#[0-9a-f]{6}"), "<%s> debe ser un color como #e67e22".formatted(param));
    }

    /**
     * Scheme comparison is case-sensitive. The host is lowercased, so "M.YouTube.com" passes
     * through the ".youtube.com" suffix, while "notyoutube.com" fails because it neither equals a
     * host nor ends with a dot-prefixed one. A URI without a host becomes "" and matches nothing.
     */
    private static boolean isYouTubeUrl(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            boolean httpScheme = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
            boolean youTubeHost = YOUTUBE_HOSTS.stream().anyMatch(h -> host.equals(h) || host.endsWith("." + h));
            return httpScheme && youTubeHost;
        } catch (URISyntaxException | NullPointerException e) {
            return false;
        }
    }

    private static boolean isExistingDirectory(String value) {
        try {
            Path path = Path.of(value);
            return path.isAbsolute() && Files.isDirectory(path);
        } catch (InvalidPathException | NullPointerException e) {
            return false;
        }
    }
}
