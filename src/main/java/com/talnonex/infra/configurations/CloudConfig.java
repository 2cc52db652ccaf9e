/*
 * Binds cloud.url from the loaded config into a record; a missing path makes construction throw.
 */
package com.talnonex.infra.configurations;

import com.typesafe.config.Config;

public record CloudConfig(String url) {

  public CloudConfig(Config config) {
    this(config.getString("cloud.url"));
  }
}
