package com.talnonex.app.handlers;

import com.talnonex.app.services.AppService;
import com.talnonex.infra.logging.LogStreamAppender;
import com.talnonex.utils.ResponseUtils;

import io.javalin.http.Context;
import io.javalin.http.sse.SseClient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Recursos de consola propia, identidad de la app y flujo en vivo. */
public class AppHandler {

    private final AppService service;

    public AppHandler(final AppService service) {
        this.service = service;
    }

    /** `GET /assets/*`, `/js/*` y `/styles/*`, recursos estáticos de la consola. */
    public void consoleFile(final Context ctx) {
        ResponseUtils.buildConsoleFileResponse(ctx, ctx.path(), service.consoleFile(ctx.path()));
    }

    /** `GET /`. */
    public void console(final Context ctx) {
        ResponseUtils.buildHtmlResponse(ctx, service.console());
    }

    /** `GET /app/status`. */
    public void status(final Context ctx) {
        ResponseUtils.buildGetResponse(ctx, service.status());
    }

    /** `GET /app/logs`, eventos SSE con logs, avisos y latidos. */
    public void logs(final SseClient client) {
        // Each SSE client gets its own queue. The finally block always unsubscribes it, whether
        // the client ends or the thread is interrupted.
        final var queue = service.subscribeLogs();
        try {
            while (!client.terminated()) {
                // A poll that times out after 15 s returns null, and that goes out as a heartbeat
                // comment, as does an empty line. A line "notification:done" is sent as event
                // "notification" with data "done".
                final var line = queue.poll(15L, TimeUnit.SECONDS);
                if (line == null || line.equals("")) {
                    client.sendComment("heartbeat");
                } else if (line.startsWith(LogStreamAppender.NOTIFICATION)) {
                    client.sendEvent("notification", line.substring(LogStreamAppender.NOTIFICATION.length()));
                } else {
                    client.sendData(line);
                }
            }
        } catch (InterruptedException _) {
            // Restores the interrupt flag that poll() cleared.
            Thread.currentThread().interrupt();
        } finally {
            service.unsubscribeLogs(queue);
        }
    }

    /** `POST /app/open`, reactiva la consola desktop. */
    public void open(final Context ctx) {
        service.openWindow();
        ResponseUtils.buildGetResponse(ctx);
    }

    /** `POST /app/close`, anota el cierre local de la ventana. */
    public void close(final Context ctx) {
        service.windowClosed();
        ResponseUtils.buildGetResponse(ctx);
    }

    /** `POST /app/shutdown`, responde y apaga después. */
    public void shutdown(final Context ctx) {
        // The reply is written before shutdown() so the caller gets it before the server stops.
        ResponseUtils.buildGetResponse(ctx);
        service.shutdown();
    }

}
