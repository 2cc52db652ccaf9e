/*
 * Loads the CORS settings record from the cors section of the config.
 */
package com.talnonex.infra.configurations;

import com.typesafe.config.Config;

import java.util.List;

public record CorsConfig(List<String> origins, boolean credentials, boolean reflectAnyOrigin) {

  public CorsConfig(Config config) {
    // origins and credentials are required, but reflectAnyOrigin is optional: hasPath
    // short-circuits a missing key to false instead of letting getBoolean throw.
    this(
        config.getStringList("cors.origins"),
        config.getBoolean("cors.credentials"),
        config.hasPath("cors.reflectAnyOrigin") && config.getBoolean("cors.reflectAnyOrigin")
    );
  }
}
