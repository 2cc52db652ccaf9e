/*
 * Builds and configures the Javalin HTTP server from the server and CORS config sections and from
 * the routes defined by the handlers, and stops it on close. All configuration happens once in
 * create: exceptions and error statuses are mapped to FailureHandler, security and version headers
 * are added to every response, CORS follows the config, and JSON goes through the shared Jackson
 * mapper. The server is created here but not started.
 */
package com.talnonex.contexts;

import com.talnonex.app.handlers.FailureHandler;
import com.talnonex.domain.constants.AppConstants;
import com.talnonex.domain.enums.FailureTypeEnum;
import com.talnonex.infra.async.RequestThreadPool;
import com.talnonex.infra.build.BuildData;
import com.talnonex.infra.logging.RequestLogger;
import com.talnonex.infra.router.AppRouter;
import com.talnonex.utils.JsonUtils;

import io.javalin.Javalin;
import io.javalin.compression.CompressionStrategy;
import io.javalin.http.HttpResponseException;
import io.javalin.http.util.SeekableWriter;
import io.javalin.json.JavalinJackson3;
import io.javalin.plugin.bundled.GlobalHeadersConfig;

import java.lang.management.ManagementFactory;
import java.time.Duration;

import org.eclipse.jetty.jmx.MBeanContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerContext implements AutoCloseable {

	private final static Logger LOGGER = LoggerFactory.getLogger(ServerContext.class);
	/**
	 * 64 * 1024 * 1024 = 67,108,864 bytes per chunk when a response is written in seekable ranges.
	 */
	private static final int AUDIO_CHUNK_SIZE = 64 * 1024 * 1024;
	private final ConfigContext configContext;
	private final Javalin server;

	public ServerContext(ConfigContext configContext, HandlerContext handlerContext) {
		this.configContext = configContext;
		this.server = create(new AppRouter(handlerContext));
		LOGGER.info("Contexto del servidor cargado");
	}

	public Javalin server() {
		return server;
	}

	private Javalin create(AppRouter router) {
		// The chunk size is set on a process-wide singleton, so it applies to every seekable
		// response in the JVM, not only to this server.
		SeekableWriter.INSTANCE.setChunkSize(AUDIO_CHUNK_SIZE);
		return Javalin.create(config -> {
			// --- HTTP Options ---
			config.http.maxRequestSize = 100L * 1024 * 1024; // 100 MB
			config.http.defaultContentType = "application/json";
			config.http.compressionStrategy = CompressionStrategy.GZIP;
			// --- Handlers ---
			config.routes.exception(Exception.class, new FailureHandler());
			// HttpResponseException is also an Exception, but Javalin picks the handler of the
			// closest matching type, so both registrations are used.
			config.routes.exception(HttpResponseException.class, new FailureHandler());
			config.routes.apiBuilder(router::routes);
			// Error statuses 404 and 500 get handlers with a fixed failure type rather than one
			// derived from an exception.
			config.routes.error(404, new FailureHandler(FailureTypeEnum.NOT_FOUND_ERROR));
			config.routes.error(500, new FailureHandler(FailureTypeEnum.INTERNAL_SERVER_ERROR));
			// --- Jetty Options ---
			config.jetty.host = configContext.server().host();
			config.jetty.port = configContext.server().port();
			config.jetty.threadPool = new RequestThreadPool();
			// Adds Jetty's MBean container to the platform MBean server, which exposes Jetty
			// components over JMX.
			config.jetty.modifyServer(s -> s.addBean(new MBeanContainer(ManagementFactory.getPlatformMBeanServer())));
			// --- Log Options ---
			config.requestLogger.http(RequestLogger::log);
			// --- Plugins registration ---
			config.bundledPlugins.enableGlobalHeaders(c -> {
				// --- Protection ---
				c.contentSecurityPolicy("default-src 'none'");
				c.referrerPolicy(GlobalHeadersConfig.ReferrerPolicy.NO_REFERRER);
				c.xContentTypeOptionsNoSniff();
				c.xFrameOptions(GlobalHeadersConfig.XFrameOptions.DENY);
				c.xPermittedCrossDomainPolicies(GlobalHeadersConfig.CrossDomainPolicy.NONE);
				// --- Fulfill ---
				c.getHeaders().put("cache-control", "no-store");
				c.getHeaders().put("x-app-version", BuildData.VERSION);
				c.getHeaders().put("x-app-environment", AppConstants.ENVIRONMENT.id());
				// --- Legacy ---
				c.getHeaders().put("x-xss-protection", "1; mode=block");
			});
			config.bundledPlugins.enableCors(c -> {
				c.addRule(r -> {
					// --- Access ---
					r.allowCredentials = configContext.cors().credentials();
					// When reflectAnyOrigin is on, the request's Origin is echoed back and the
					// explicit host list below is skipped.
					r.reflectClientOrigin = configContext.cors().reflectAnyOrigin();
					// 24 hours is 86,400 seconds; toIntExact would throw if the value ever
					// overflowed an int.
					r.maxAge = Math.toIntExact(Duration.ofHours(24).toSeconds());
					if (!configContext.cors().reflectAnyOrigin()) {
						configContext.cors().origins().forEach(r::allowHost);
					}
				});
			});
			// --- Custom options ---
			config.startup.showJavalinBanner = false;
			config.startup.startupWatcherEnabled = false;
			config.startup.showOldJavalinVersionWarning = false;
			// Javalin runs its own executor work on virtual threads, in addition to the Jetty
			// request pool set above.
			config.concurrency.useVirtualThreads = true;
			// --- Use Jackson3 ---
			config.jsonMapper(new JavalinJackson3(JsonUtils.mapper(), true));
		});
	}

	@Override
	public void close() {
		// stop() shuts down the Jetty server behind the Javalin instance.
		if (this.server != null) {
			this.server.stop();
		}
	}
}
