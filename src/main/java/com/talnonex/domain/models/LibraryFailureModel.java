/*
 * A failed path paired with its reason text.
 */
package com.talnonex.domain.models;

public record LibraryFailureModel(String path, String reason) {
}
