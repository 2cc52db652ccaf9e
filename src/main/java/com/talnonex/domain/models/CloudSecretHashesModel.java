/*
 * Wraps a map from string keys to hash strings under a hashes field.
 */
package com.talnonex.domain.models;

import java.util.Map;

public record CloudSecretHashesModel(Map<String, String> hashes) {
}
