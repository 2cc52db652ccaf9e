package com.talnonex.utils;

import com.talnonex.domain.constants.AppConstants;

import java.util.Locale;
import java.util.Optional;

public final class AppUtils {

    private AppUtils() {
    }

    public static String computerName() {
        // A missing or blank variable falls back to the fixed name.
        String computerName = Optional.ofNullable(System.getenv("COMPUTERNAME"))
                .filter(name -> !name.isBlank())
                .orElse("TalnoNex");

        return AppConstants.IS_PRODUCTION ? computerName : "%s (%s)".formatted(computerName, AppConstants.ENVIRONMENT.id());
    }

    /**
     * For example, 2345 ms elapsed gives "(2s 345ms)".
     */
    public static String elapsedTime(long startTime) {
        long diff = System.currentTimeMillis() - startTime;
        long seconds = diff / 1000;
        long millis = diff % 1000;
        return "(%ds %dms)".formatted(seconds, millis);
    }

    /**
     * Formatea un tamaño en bytes a una unidad legible (1024 base), p. ej. {@code 3.41 MB}
     * o {@code Unknown} si el tamaño no es válido ({@code < 0}).
     */
    public static String formatBytes(long size) {
        if (size < 0) return "Unknown";
        if (size < 1024) return "%d bytes".formatted(size);

        String[] units = {"KB", "MB", "GB", "TB", "PB"};
        double value = size;
        // Starts at -1 because the loop always runs at least once here. For example, 3576000 gives
        // 3492.19 and then 3.41, so index 1 means MB.
        int index = -1;
        // Values stop at PB, so anything larger keeps dividing no further and shows more than 1024
        // PB.
        while (value >= 1024 && index < units.length - 1) {
            value /= 1024;
            index++;
        }
        // Locale.ROOT keeps the dot as the decimal separator.
        return String.format(Locale.ROOT, "%.2f %s", value, units[index]);
    }

    /**
     * Compara versiones {@code X.Y.Z}: devuelve {@code true} si {@code latest} es más reciente
     * que {@code current}.
     */
    public static boolean isNewer(String current, String latest) {
        // Both must have at least three numeric parts. The parts are compared as numbers, so
        // 1.10.0 is newer than 1.9.3, and equal versions give false.
        String[] currentParts = current.split("\\.");
        String[] latestParts = latest.split("\\.");
        for (int i = 0; i < 3; i++) {
            int c = Integer.compare(Integer.parseInt(latestParts[i]), Integer.parseInt(currentParts[i]));
            if (c != 0) return c > 0;
        }

        return false;
    }
}
