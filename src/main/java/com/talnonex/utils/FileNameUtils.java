/*
 * Turns any text, null included, into a usable file name. Forbidden and control characters become
 * spaces, whitespace runs collapse, and the result is cut to 150 characters. Trailing dots and
 * spaces are then dropped, an empty result becomes "Untitled", and reserved device names get an
 * underscore.
 */
package com.talnonex.utils;

import java.util.regex.Pattern;

/**
 * Utilidades para obtener nombres de archivo válidos.
 */
public final class FileNameUtils {

    private static final Pattern FORBIDDEN_CHARACTERS = Pattern.compile("[<>:\"/\\\\|?*\\x00-\\x1f]");
    private static final Pattern SPACES = Pattern.compile("\\s+");
    private static final Pattern TRAILING_DOTS = Pattern.compile("[. ]+$");
    private static final Pattern RESERVED_NAME = Pattern.compile("^(con|prn|aux|nul|com\\d|lpt\\d)$", Pattern.CASE_INSENSITIVE);

    private static final int MAX_LENGTH = 150;
    private static final String FALLBACK = "Untitled";

    private FileNameUtils() {
    }

    public static String sanitize(String value) {
        var name = FORBIDDEN_CHARACTERS.matcher(value == null ? "" : value).replaceAll(" ");
        name = SPACES.matcher(name).replaceAll(" ").trim();
        if (name.length() > MAX_LENGTH) {
            name = name.substring(0, MAX_LENGTH);
        }
        // This runs after the cut so a name whose cut ends in a dot is still cleaned, e.g.
        // "report..." becomes "report".
        name = TRAILING_DOTS.matcher(name).replaceAll("");
        // For example, "NUL" becomes "NUL_" and "..." becomes "Untitled".
        return name.isEmpty() ? FALLBACK : RESERVED_NAME.matcher(name).matches() ? "%s_".formatted(name) : name;
    }
}
