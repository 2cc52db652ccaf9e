package com.talnonex.domain.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Tipo de playlist: por genero u omitida.
 */
public enum PlaylistKindEnum {
    GENRE("genre"),
    OMITTED("omitted");

    private final String id;

    PlaylistKindEnum(final String id) {
        this.id = id;
    }

    /**
     * Todo identificador distinto de GENRE se resuelve como OMITTED.
     *
     * @param id identificador persistido
     */
    @JsonCreator
    public static PlaylistKindEnum from(final String id) {
        // Null, unknown or differently cased ids all fall back to OMITTED, so a bad stored value
        // never fails reading.
        return GENRE.id.equals(id) ? GENRE : OMITTED;
    }

    @JsonValue
    public String id() {
        return this.id;
    }
}
