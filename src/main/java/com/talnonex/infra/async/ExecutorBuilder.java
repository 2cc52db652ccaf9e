/*
 * Static factory for executors whose threads are virtual and named from a prefix, logging each
 * creation. build gives every task its own thread, while scheduled runs all timed tasks on one.
 */
package com.talnonex.infra.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExecutorBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(ExecutorBuilder.class);

  private ExecutorBuilder() {
  }

  public static ExecutorService build(String name) {
    // Numbering starts at 1, so build("async") names its threads async-1, async-2 and so on.
    ThreadFactory factory = Thread.ofVirtual().name("%s-".formatted(name), 1).factory();
    ExecutorService executor = Executors.newThreadPerTaskExecutor(factory);
    LOGGER.info("Executor creado <{}>", name);
    return executor;
  }

  public static ScheduledExecutorService scheduled(String name) {
    ThreadFactory factory = Thread.ofVirtual().name("%s-".formatted(name), 1).factory();
    // With a single thread, scheduled tasks that come due together run one after another, not in
    // parallel.
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(factory);
    LOGGER.info("Executor programado creado <{}>", name);
    return scheduler;
  }
}
