/*
 * Local scan result: files, a folder count, and excluded entries.
 */
package com.talnonex.domain.models;

import java.util.List;

public record LocalInventoryModel(List<LocalFileModel> files, int folders, List<String> excluded) {
}
