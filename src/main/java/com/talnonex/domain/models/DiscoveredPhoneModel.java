/*
 * Phone seen at a host and port, with its name, id, version, model and seenAt time.
 */
package com.talnonex.domain.models;

public record DiscoveredPhoneModel(String name, String id, String host, int port, String version, String model, long seenAt) {
}
