/*
 * Wraps a list of LibraryModel entries under a libraries field.
 */
package com.talnonex.domain.models;

import java.util.List;

public record LibraryListModel(List<LibraryModel> libraries) {
}
