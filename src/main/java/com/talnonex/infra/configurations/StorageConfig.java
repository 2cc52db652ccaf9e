/*
 * Wraps the single storage.filename setting; a missing path throws at construction.
 */
package com.talnonex.infra.configurations;

import com.typesafe.config.Config;

public record StorageConfig(String filename) {

  public StorageConfig(Config config) {
    this(config.getString("storage.filename"));
  }
}
