/*
 * Response text with the model name and the input and output token counts.
 */
package com.talnonex.domain.models;

public record AiJsonResponseModel(String text, String model, long inputTokens, long outputTokens) {
}
