/*
 * Current user's display name, email and picture.
 */
package com.talnonex.domain.models;

public record CurrentUserModel(String name, String email, String picture) {
}
