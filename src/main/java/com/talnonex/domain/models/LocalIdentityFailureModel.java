/*
 * A path whose identity step failed, together with the reason.
 */
package com.talnonex.domain.models;

public record LocalIdentityFailureModel(String path, String reason) {
}
