/*
 * Encrypted value: an iv string paired with a ciphertext string.
 */
package com.talnonex.domain.models;

public record CloudCipherModel(String iv, String ciphertext) {
}
