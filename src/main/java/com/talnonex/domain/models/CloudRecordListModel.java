/*
 * Wraps a list of CloudRecordModel entries under a records field.
 */
package com.talnonex.domain.models;

import java.util.List;

public record CloudRecordListModel(List<CloudRecordModel> records) {
}
