/*
 * Carries instructions, input text and a named JSON schema given as a map.
 */
package com.talnonex.domain.models;

import java.util.Map;

public record AiJsonRequestModel(String instructions, String input, String schemaName, Map<String, Object> schema) {
}
