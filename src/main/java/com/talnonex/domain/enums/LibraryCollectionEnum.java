package com.talnonex.domain.enums;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Optional;

/**
 * Coleccion de la biblioteca, con su ruta y la descripcion de su carpeta.
 *
 * YOUTUBE es la raiz de musica de YouTube.
 * LOCAL es la raiz de musica local.
 * VIDEOS es la raiz de videos.
 */
public enum LibraryCollectionEnum {

    YOUTUBE("youtube", "songs", "carpeta de música"),
    LOCAL("local", "local", "carpeta de música local"),
    VIDEOS("videos", "videos", "carpeta de videos");

    private final String id;
    private final String path;
    private final String folder;

    LibraryCollectionEnum(final String id, final String path, final String folder) {
        this.id = id;
        this.path = path;
        this.folder = folder;
    }

    /**
     * Looks up by path, not id. YOUTUBE's path is "songs", so "youtube" finds nothing and "songs"
     * finds YOUTUBE.
     */
    public static Optional<LibraryCollectionEnum> fromPath(final String path) {
        return Arrays.stream(values()).filter(collection -> collection.path.equals(path)).findFirst();
    }

    /**
     * JSON uses the id, which differs from the path only for YOUTUBE.
     */
    @JsonValue
    public String id() {
        return this.id;
    }

    public String path() {
        return this.path;
    }

    public String folder() {
        return this.folder;
    }
}
