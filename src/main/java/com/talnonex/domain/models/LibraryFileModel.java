/*
 * A file in a library target, given by name and size.
 */
package com.talnonex.domain.models;

public record LibraryFileModel(String name, long size) {
}
