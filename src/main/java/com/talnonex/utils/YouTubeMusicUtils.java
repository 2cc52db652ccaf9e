package com.talnonex.utils;

import com.talnonex.domain.models.PlaylistItemModel;
import com.talnonex.domain.models.YouTubeMusicPlaylistItemModel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Reglas puras de la sesión y las respuestas internas de YouTube Music.
 */
public final class YouTubeMusicUtils {
    
    public static final String ORIGIN = "https://music.youtube.com";
    private static final String COOKIE_DOMAIN = ".youtube.com";
    private static final String CUSTOM_COVER_PREFIX = "https://i.ytimg.com/pl_c/";
    private static final DateTimeFormatter CLIENT_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    
    private YouTubeMusicUtils() {
    }
    
    /**
     * Splits at the first '=', so "a=1; b=x=y" gives a→1 and b→x=y. Entries with no name are
     * skipped. A repeated name keeps its first position but takes the last value. A null header
     * throws.
     */
    public static Map<String, String> cookies(String cookieHeader) {
        Map<String, String> cookies = new LinkedHashMap<>();
        for (var cookie : cookieHeader.split(";")) {
            var separator = cookie.indexOf('=');
            if (separator > 0) {
                cookies.put(cookie.substring(0, separator).strip(), cookie.substring(separator + 1).strip());
            }
        }
        return cookies;
    }
    
    /**
     * Each line holds domain, subdomains, path, secure, expiry, name and value, separated by tabs.
     * All cookies share one domain and expiry.
     */
    public static String netscapeCookies(String cookieHeader, long expirationEpochSeconds) {
        var file = new StringBuilder("# Netscape HTTP Cookie File\n");
        cookies(cookieHeader).forEach((name, value) -> file
                .append("%s\tTRUE\t/\tTRUE\t%d\t%s\t%s\n".formatted(COOKIE_DOMAIN, expirationEpochSeconds, name, value)));
        return file.toString();
    }
    
    /**
     * Identificador que firma la sesión (el seguro si lo hay).
     */
    public static String sapisid(Map<String, String> cookies) {
        // Returns null when neither cookie is present.
        return cookies.getOrDefault("__Secure-3PAPISID", cookies.get("SAPISID"));
    }
    
    /**
     * Prueba de la sesión: {@code SAPISIDHASH <tiempo>_<sha1(tiempo, sapisid, origen)>}.
     */
    public static String authorization(String sapisid, long epochSeconds) {
        try {
            var digest = MessageDigest.getInstance("SHA-1");
            // The hash input is "<seconds> <sapisid> <origin>". Seconds 1000 with sapisid "abc"
            // give "SAPISIDHASH 1000_" followed by 40 hex characters.
            var hash = digest.digest("%d %s %s".formatted(epochSeconds, sapisid, ORIGIN).getBytes(StandardCharsets.UTF_8));
            return "SAPISIDHASH %d_%s".formatted(epochSeconds, HexFormat.of().formatHex(hash));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform is required to provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException("SHA-1 no está disponible", exception);
        }
    }
    
    public static String clientVersion() {
        // The middle part is the current UTC date, so the value changes at midnight UTC.
        return "1.%s.01.00".formatted(LocalDate.now(ZoneOffset.UTC).format(CLIENT_DATE));
    }
    
    public static boolean customCover(String photoUrl) {
        return photoUrl != null && photoUrl.startsWith(CUSTOM_COVER_PREFIX);
    }
    
    /**
     * YouTube Music usa el mismo identificador de lista con el prefijo de navegación {@code VL}.
     */
    public static String playlistId(String containerId) {
        // Only a leading "VL" is removed: "VLPL1" gives "PL1".
        return containerId.startsWith("VL") ? containerId.substring(2) : containerId;
    }
    
    /**
     * Compara dos textos sin tener en cuenta los espacios de los extremos; null equivale a vacío.
     */
    public static boolean sameText(String currentValue, String newValue) {
        // "  a " equals "a", and null equals "" and any blank text.
        return (currentValue == null ? "" : currentValue.strip())
                .equals(newValue == null ? "" : newValue.strip());
    }
    
    /**
     * Calcula el orden de vídeos tras mover una entrada delante de otra, o al final si no hay entrada siguiente.
     */
    public static List<String> videoIdsAfterMove(List<PlaylistItemModel> items, String movedItemId, String anchorItemId) {
        // Works on a copy, so items is unchanged. An unknown moved or anchor id throws
        // NoSuchElementException, and the anchor must differ from the moved item.
        var reordered = new ArrayList<>(items);
        var moved = items.stream()
                .filter(item -> item.id().equals(movedItemId))
                .findFirst()
                .orElseThrow();
        reordered.remove(moved);
        // The anchor is looked up after removal, so A,B,C,D moving D before B gives A,D,B,C.
        var destination = anchorItemId == null ? reordered.size() : reordered.indexOf(items.stream()
                .filter(item -> item.id().equals(anchorItemId))
                .findFirst()
                .orElseThrow());
        reordered.add(destination, moved);
        return reordered.stream().map(PlaylistItemModel::videoId).toList();
    }

    /**
     * Empareja cada entrada pública con su copia interna por vídeo y ocurrencia, y no por posición.
     */
    public static Optional<YouTubeMusicPlaylistItemModel> matchPlaylistItem(List<PlaylistItemModel> items,
            String itemId, List<YouTubeMusicPlaylistItemModel> responseItems) {
        // If video V appears twice and itemId is the second one, the second V in the response is
        // returned. Differing counts or a null video give empty.
        var official = items.stream().filter(item -> item.id().equals(itemId)).findFirst();
        if (official.isEmpty() || official.get().videoId() == null) {
            return Optional.empty();
        }
        var videoId = official.get().videoId();
        var officialRepetitions = items.stream().filter(item -> videoId.equals(item.videoId())).toList();
        var responseRepetitions = responseItems.stream().filter(item -> videoId.equals(item.videoId())).toList();
        if (officialRepetitions.size() != responseRepetitions.size()) {
            return Optional.empty();
        }
        return Optional.of(responseRepetitions.get(officialRepetitions.indexOf(official.get())));
    }

    /**
     * Detecta la primera posición en la que la playlist interna no coincide con la exportación oficial, o -1 si son iguales.
     */
    public static int firstDifference(List<PlaylistItemModel> officialItems, List<YouTubeMusicPlaylistItemModel> responseItems) {
        // Official A,B,C against response A,B gives 2, A,X gives 1, and identical lists give -1.
        var shared = Math.min(officialItems.size(), responseItems.size());
        for (var position = 0; position < shared; position++) {
            if (!responseItems.get(position).videoId().equals(officialItems.get(position).videoId())) {
                return position;
            }
        }
        return officialItems.size() == responseItems.size() ? -1 : shared;
    }
}
