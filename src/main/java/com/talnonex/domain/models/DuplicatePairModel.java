/*
 * Two string ids, first and second, that together form one pair.
 */
package com.talnonex.domain.models;

public record DuplicatePairModel(String first, String second) {
}
