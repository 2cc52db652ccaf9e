/*
 * Session that pairs the current user profile with its token.
 */
package com.talnonex.domain.models;

public record CurrentSessionModel(CurrentUserModel user, CurrentTokenModel token) {
}
