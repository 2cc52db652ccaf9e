/*
 * Linked device: id, name, token, and linkedAt time as a long.
 */
package com.talnonex.domain.models;

public record CloudDeviceModel(String id, String name, String token, long linkedAt) {
}
