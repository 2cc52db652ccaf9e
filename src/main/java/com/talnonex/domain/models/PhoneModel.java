package com.talnonex.domain.models;

/**
 * Phone listed with its state; the boxed fields are null when unknown, and error explains why the
 * phone cannot be used.
 */
public record PhoneModel(String id, String name, String model, String version, String android, String host, int port, boolean online, boolean paired, Long pairedAt, Long seenAt, Long usableSpace, Boolean filesAccess, String error) {
}
