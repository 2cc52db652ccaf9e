/*
 * Loads the configuration file of the current environment once, resolves it, and splits it into
 * typed sections that the rest of the program reads through plain accessors. Every section is
 * built in the constructor from the same resolved tree, so all sections share one snapshot of the
 * file.
 */
package com.talnonex.contexts;

import com.talnonex.domain.constants.AppConstants;
import com.talnonex.infra.configurations.AiConfig;
import com.talnonex.infra.configurations.CloudConfig;
import com.talnonex.infra.configurations.CorsConfig;
import com.talnonex.infra.configurations.GoogleConfig;
import com.talnonex.infra.configurations.R2Config;
import com.talnonex.infra.configurations.ServerConfig;
import com.talnonex.infra.configurations.StorageConfig;
import com.typesafe.config.ConfigFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration sections loaded from the file of the current environment.
 */
public class ConfigContext {

	/**
	 * Fields are final and set only in the constructor, so each accessor returns the same section
	 * object for the life of this context.
	 */
	private final static Logger LOGGER = LoggerFactory.getLogger(ConfigContext.class);
	private final AiConfig ai;
	private final CloudConfig cloud;
	private final CorsConfig cors;
	private final GoogleConfig google;
	private final R2Config r2;
	private final ServerConfig server;
	private final StorageConfig storage;

	public ConfigContext() {
		// resolve() replaces substitution references across the whole tree before any section
		// reads it; reading an unresolved value would throw in the Typesafe Config library.
		var config = ConfigFactory.load(AppConstants.ENVIRONMENT.file()).resolve();
		this.ai = new AiConfig(config);
		this.cloud = new CloudConfig(config);
		this.cors = new CorsConfig(config);
		this.google = new GoogleConfig(config);
		this.r2 = new R2Config(config);
		this.server = new ServerConfig(config);
		this.storage = new StorageConfig(config);
		LOGGER.info("Contexto de configuración cargado");
	}

	public AiConfig ai() {
		return ai;
	}

	public CloudConfig cloud() {
		return cloud;
	}

	public CorsConfig cors() {
		return cors;
	}

	public GoogleConfig google() {
		return google;
	}

	public R2Config r2() {
		return r2;
	}

	public ServerConfig server() {
		return server;
	}

	public StorageConfig storage() {
		return storage;
	}
}
