/*
 * Holds the two URLs read from r2.latestJsonUrl and r2.latestJarUrl; both paths must exist or
 * construction throws.
 */
package com.talnonex.infra.configurations;

import com.typesafe.config.Config;

public record R2Config(String latestJsonUrl, String latestJarUrl) {

  public R2Config(Config config) {
    this(
        config.getString("r2.latestJsonUrl"),
        config.getString("r2.latestJarUrl")
    );
  }
}
