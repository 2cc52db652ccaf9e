/*
 * Error details for a response: an integer code and a message.
 */
package com.talnonex.domain.models;

public record AppResponseErrorModel(int code, String message) {
}
