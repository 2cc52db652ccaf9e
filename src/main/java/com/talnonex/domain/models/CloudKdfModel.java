/*
 * Key-derivation settings: iteration count, salt, and a check cipher value.
 */
package com.talnonex.domain.models;

public record CloudKdfModel(int iterations, String salt, CloudCipherModel check) {
}
