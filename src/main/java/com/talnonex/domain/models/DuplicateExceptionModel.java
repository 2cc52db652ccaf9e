/*
 * A pair of videos, each given by an id and a title.
 */
package com.talnonex.domain.models;

public record DuplicateExceptionModel(String firstVideoId, String firstTitle, String secondVideoId, String secondTitle) {
}
