/*
 * Collects the Google client id and secret, requested scopes and redirect URI from the google
 * section into one record. Every path is required, and scopes must be a string list, or the
 * Typesafe getters throw.
 */
package com.talnonex.infra.configurations;

import com.typesafe.config.Config;

import java.util.List;

public record GoogleConfig(String clientId, String clientSecret, List<String> scopes, String redirectUri) {

  public GoogleConfig(Config config) {
    this(
        config.getString("google.clientId"),
        config.getString("google.clientSecret"),
        config.getStringList("google.scopes"),
        config.getString("google.redirectUri")
    );
  }
}
