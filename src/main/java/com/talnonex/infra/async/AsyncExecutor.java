/*
 * Owns one virtual-thread executor built when the instance is created. run submits work to it, get
 * hands out the executor itself, and stop shuts it down when the application no longer needs it.
 */
package com.talnonex.infra.async;

import com.talnonex.utils.AppUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AsyncExecutor {

  private static final Logger LOGGER = LoggerFactory.getLogger(AsyncExecutor.class);
  private final ExecutorService executor = ExecutorBuilder.build("async");

  public ExecutorService get() {
    return executor;
  }

  public void run(Runnable command) {
    executor.execute(command);
  }

  public void stop() {
    LOGGER.info("Deteniendo el executor asíncrono...");
    long start = System.currentTimeMillis();
    try {
      executor.shutdown();
      // The wait is capped at 30 seconds. shutdownNow runs whether or not termination happened,
      // interrupting any task still running after the wait, and its returned list only feeds the
      // log.
      boolean terminated = executor.awaitTermination(30, TimeUnit.SECONDS);
      List<Runnable> unfinished = executor.shutdownNow();
      LOGGER.info(
          "Executor asíncrono detenido - terminado: {} {} (tareas pendientes: {})",
          terminated,
          AppUtils.elapsedTime(start),
          unfinished.size()
      );
    } catch (InterruptedException e) {
      LOGGER.error("Error deteniendo el executor asíncrono {}", AppUtils.elapsedTime(start), e);
      // awaitTermination clears the interrupt flag when it throws, so it is set again here for the
      // calling thread to see; shutdownNow is not reached on this path.
      Thread.currentThread().interrupt();
    }
  }
}
