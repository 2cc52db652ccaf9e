/*
 * Creates the shared infrastructure pieces (an async executor, a scheduled executor, the log
 * stream appender, a wake lock and phone discovery) and releases them in close. The log appender
 * is not created here but looked up in the running Logback setup, so construction fails when the
 * root logger has no appender with that name.
 */
package com.talnonex.contexts;

import ch.qos.logback.classic.LoggerContext;

import com.talnonex.infra.async.AsyncExecutor;
import com.talnonex.infra.async.ExecutorBuilder;
import com.talnonex.infra.discovery.PhoneDiscovery;
import com.talnonex.infra.logging.LogStreamAppender;
import com.talnonex.infra.power.WakeLock;

import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holder of the infrastructure services.
 */
public final class InfraContext implements AutoCloseable {

	private final static Logger LOGGER = LoggerFactory.getLogger(InfraContext.class);
	private final AsyncExecutor async;
	private final ScheduledExecutorService scheduler;
	private final LogStreamAppender logs;
	private final WakeLock wakeLock;
	private final PhoneDiscovery phoneDiscovery;

	public InfraContext() {
		this.async = new AsyncExecutor();
		this.scheduler = ExecutorBuilder.scheduled("schedule");
		this.logs = findLogStream();
		this.wakeLock = new WakeLock();
		this.phoneDiscovery = new PhoneDiscovery();
		LOGGER.info("Contexto de infraestructura cargado");
	}

	public AsyncExecutor async() {
		return async;
	}

	public ScheduledExecutorService scheduler() {
		return scheduler;
	}

	public LogStreamAppender logs() {
		return logs;
	}

	public WakeLock wakeLock() {
		return wakeLock;
	}

	public PhoneDiscovery phoneDiscovery() {
		return phoneDiscovery;
	}

	@Override
	public void close() {
		this.phoneDiscovery.close();
		// shutdownNow interrupts running tasks and drops queued ones instead of waiting for them
		// to finish.
		this.scheduler.shutdownNow();
		this.async.stop();
		this.wakeLock.close();
	}

	private LogStreamAppender findLogStream() {
		// The cast holds only when SLF4J is bound to Logback; with any other binding it throws
		// ClassCastException.
		var loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		var appender = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME).getAppender(LogStreamAppender.NAME);
		// The pattern match also rejects a null lookup result, which then falls through to the
		// exception.
		if (appender instanceof LogStreamAppender logStream) {
			return logStream;
		}
		throw new IllegalStateException("El appender de Logback <%s> no está configurado".formatted(LogStreamAppender.NAME));
	}
}
