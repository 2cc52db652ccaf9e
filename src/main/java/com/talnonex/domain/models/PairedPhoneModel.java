package com.talnonex.domain.models;

/**
 * Pairing with its token and the last address the phone was seen at; pairedAt is a primitive long.
 */
public record PairedPhoneModel(String id, String name, String model, String token, String host, int port, long pairedAt) {
}
