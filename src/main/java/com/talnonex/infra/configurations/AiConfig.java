/*
 * Reads the AI endpoint URL and token from ai.url and ai.token; Typesafe getString throws if
 * either path is missing.
 */
package com.talnonex.infra.configurations;

import com.typesafe.config.Config;

public record AiConfig(String url, String token) {

  public AiConfig(Config config) {
    this(config.getString("ai.url"), config.getString("ai.token"));
  }
}
