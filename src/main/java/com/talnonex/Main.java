/*
 * Starts the desktop app, or hands off to a copy that is already running. It reads the
 * configuration and first probes the configured port on the loopback address. If another instance
 * answers its open endpoint, this process exits with code 0 and never builds a server. Otherwise
 * it starts AppServer, logs the version and environment, and registers a shutdown hook that stops
 * the server. Any exception during startup is logged and the process exits with -1. Logback is
 * stopped before each exit so buffered events are written.
 */
package com.talnonex;

import ch.qos.logback.classic.LoggerContext;

import com.talnonex.contexts.ConfigContext;
import com.talnonex.domain.constants.AppConstants;
import com.talnonex.infra.build.BuildData;
import com.talnonex.infra.server.AppServer;
import com.talnonex.utils.AppUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Punto de entrada del escritorio. */
public class Main {

    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    /**
     * Arranca el servidor local, reutiliza una instancia abierta o registra el
     * apagado limpio.
     */
    public static void main(final String[] args) {
        try {
            LOGGER.info("Arrancando TalnoNex...");
            final var startTime = System.currentTimeMillis();
            final var configContext = new ConfigContext();
            // The probe runs before AppServer is created, so a second launch opens the existing
            // console instead of starting another server on the same port.
            if (openRunningInstance(configContext.server().port())) {
                LOGGER.info("TalnoNex ya está en ejecución, se abrió su consola en su lugar");
                // The shutdown hook is not registered yet on this path, so logging is stopped here
                // explicitly before exit.
                stopLogging();
                System.exit(0);
            }
            final var server = new AppServer(configContext);
            server.start();
            LOGGER.info("TalnoNex versión <{}> en el entorno <{}> arrancado {}", BuildData.VERSION,
                    AppConstants.ENVIRONMENT.id(), AppUtils.elapsedTime(startTime));
            registerShutdown(server);
        } catch (Exception e) {
            LOGGER.error("Error arrancando TalnoNex", e);
            stopLogging();
            System.exit(-1);
        }
    }

    /**
     * Returns true only when the POST gets a 2xx reply. A refused connection, a timeout after 2
     * seconds with no retry, or any other IOException returns false, as does a non-2xx reply.
     */
    private static boolean openRunningInstance(final int port) {
        final var client = new OkHttpClient.Builder()
                .connectTimeout(2L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
        final var request = new Request.Builder()
                .url("http://127.0.0.1:%d/v1/app/open".formatted(port))
                .post(RequestBody.EMPTY)
                .build();
        // Try-with-resources closes the response body once the status has been read.
        try (final var response = client.newCall(request).execute()) {
            return response.isSuccessful();
        } catch (IOException _) {
            return false;
        }
    }

    private static void registerShutdown(final AppServer server) {
        // The hook runs when the JVM shuts down. It stops the server first and stops logging last,
        // so the stop messages are still written.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.info("Apagando TalnoNex...");
            try {
                if (server != null) {
                    server.stop();
                }
            } catch (Exception e) {
                LOGGER.error("Error apagando TalnoNex", e);
            }
            LOGGER.info("TalnoNex detenido");
            stopLogging();
        }));
    }

    private static void stopLogging() {
        // Detiene Logback para vaciar los eventos pendientes antes de salir.
        final var loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerContext.stop();
    }

}
