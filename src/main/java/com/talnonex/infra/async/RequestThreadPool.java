/*
 * Names the threads of the HTTP server's Jetty pool request.
 */
package com.talnonex.infra.async;

import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Jetty's pool for the HTTP server, with its threads named after the requests they serve.
 */
public final class RequestThreadPool extends QueuedThreadPool {

  public RequestThreadPool() {
    // Jetty uses the pool name as the prefix of its thread names.
    setName("request");
  }
}
