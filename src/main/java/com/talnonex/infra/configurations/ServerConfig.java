/*
 * Reads server.host and the integer server.port; getInt throws if the port is missing or not a
 * number.
 */
package com.talnonex.infra.configurations;

import com.typesafe.config.Config;

public record ServerConfig(String host, int port) {

  public ServerConfig(Config config) {
    this(config.getString("server.host"), config.getInt("server.port"));
  }
}
