/*
 * A library destination: id, name, collection, path and phone.
 */
package com.talnonex.domain.models;

import com.talnonex.domain.enums.LibraryCollectionEnum;

public record LibraryModel(String id, String name, LibraryCollectionEnum collection, String path, String phone) {
}
