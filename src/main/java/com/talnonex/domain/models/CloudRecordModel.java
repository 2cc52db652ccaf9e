/*
 * One cloud record: collection, id, data, deletion flag, modification time and device.
 */
package com.talnonex.domain.models;

public record CloudRecordModel(String collection, String id, String data, boolean deleted, long modifiedAt, String deviceId) {
}
