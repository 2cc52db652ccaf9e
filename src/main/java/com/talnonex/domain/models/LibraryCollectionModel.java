/*
 * One collection's folder, with folder, file and byte totals, excluded entries, and the status of
 * each library.
 */
package com.talnonex.domain.models;

import com.talnonex.domain.enums.LibraryCollectionEnum;

import java.util.List;

public record LibraryCollectionModel(LibraryCollectionEnum collection, String folder, int folders, int files, long bytes, List<String> excluded, List<LibraryStatusModel> libraries) {
}
