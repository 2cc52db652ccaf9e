/*
 * Describes the external tools the app fetches and runs: a display label, the tool's purpose, its
 * source repository, a release asset name and the executables expected from it. asset(release)
 * fills the asset pattern with a release string, and only FFMPEG's pattern contains a placeholder.
 */
package com.talnonex.domain.enums;

import java.util.List;

public enum MediaToolEnum {

    /**
     * For YT_DLP, the asset name is the executable itself rather than an archive.
     */
    YT_DLP(
            "yt-dlp",
            "yt-dlp",
            "Descarga los ítems de las playlists",
            "yt-dlp/yt-dlp",
            "yt-dlp.exe",
            List.of("yt-dlp.exe")),
    /**
     * FFMPEG expects two executables, so executables() lists both of them.
     */
    FFMPEG(
            "ffmpeg",
            "FFmpeg",
            "Convierte las descargas a audio o video",
            "GyanD/codexffmpeg",
            "ffmpeg-%s-essentials_build.zip",
            List.of("ffmpeg.exe", "ffprobe.exe")),
    /**
     * DENO's asset names a Windows x86_64 zip archive.
     */
    DENO(
            "deno",
            "Deno",
            "Resuelve los desafíos de JavaScript de YouTube para yt-dlp",
            "denoland/deno",
            "deno-x86_64-pc-windows-msvc.zip",
            List.of("deno.exe"));

    private final String id;
    private final String label;
    private final String purpose;
    private final String repository;
    private final String asset;
    /**
     * Built with List.of, so the list is unmodifiable and callers of executables() cannot change
     * it.
     */
    private final List<String> executables;

    MediaToolEnum(
            final String id,
            final String label,
            final String purpose,
            final String repository,
            final String asset,
            final List<String> executables) {
        this.id = id;
        this.label = label;
        this.purpose = purpose;
        this.repository = repository;
        this.asset = asset;
        this.executables = executables;
    }

    public String id() {
        return this.id;
    }

    public String label() {
        return this.label;
    }

    public String purpose() {
        return this.purpose;
    }

    public String repository() {
        return this.repository;
    }

    /**
     * For example, asset("x") on FFMPEG gives "ffmpeg-x-essentials_build.zip". The other patterns
     * have no %s, so the argument is ignored and the name comes back unchanged.
     */
    public String asset(final String release) {
        return this.asset.formatted(release);
    }

    public List<String> executables() {
        return this.executables;
    }
}
