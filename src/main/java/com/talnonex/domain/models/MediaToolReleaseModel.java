package com.talnonex.domain.models;

/**
 * A published release with its asset's name, download URL and digest in hex.
 */
public record MediaToolReleaseModel(String release, String asset, String url, String algorithm, String digest) {
}
