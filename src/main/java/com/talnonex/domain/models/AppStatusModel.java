/*
 * Status reply with a success flag and version, build, commit and environment strings.
 */
package com.talnonex.domain.models;

public record AppStatusModel(boolean success, String version, String build, String commit, String environment) {
}
