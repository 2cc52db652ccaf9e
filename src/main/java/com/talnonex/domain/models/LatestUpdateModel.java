/*
 * Latest update's version string and its sha.
 */
package com.talnonex.domain.models;

public record LatestUpdateModel(String version, String sha) {
}
