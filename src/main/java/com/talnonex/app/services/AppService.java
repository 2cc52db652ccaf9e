/*
 * Serves the browser console and controls the lifetime of the process. Console files come from
 * src/main/resources outside production and from the classpath in production. Log subscriptions
 * double as a liveness signal for console windows: when the last subscriber leaves or a window
 * reports closing, a check is scheduled after a grace period, and if no subscriber remains after
 * pinging, the process exits through shutdown. openWindow uses the same liveness check to avoid
 * opening a second window.
 */
package com.talnonex.app.services;

import com.talnonex.app.repositories.AppRepository;
import com.talnonex.domain.constants.AppConstants;
import com.talnonex.domain.models.AppStatusModel;
import com.talnonex.infra.build.BuildData;
import com.talnonex.infra.configurations.ServerConfig;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.NotFoundException;
import com.talnonex.infra.logging.LogStreamAppender;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppService.class);
    private static final String CONSOLE_FILE = "console/index.html";
    /**
     * Accepts a top folder of assets, js or styles followed by one or more segments of letters,
     * digits, underscores, hyphens or dots, where no segment may start with a dot.
     * "/js/app.min.js" matches, while "/js/../x" and "/other/a" do not.
     */
    private static final Pattern CONSOLE_PATH = Pattern.compile("^/(assets|js|styles)(/[a-zA-Z0-9_-][a-zA-Z0-9._-]*)+$");
    private static final String CHROME = "Google\\Chrome\\Application\\chrome.exe";
    private static final String EDGE = "Microsoft\\Edge\\Application\\msedge.exe";
    /**
     * Seconds to wait after a window closes or the last log subscriber leaves before checking for
     * open windows.
     */
    private static final int CLOSE_GRACE_SECONDS = 10;

    private final ServerConfig serverConfig;
    private final AppRepository repository;
    private final LogStreamAppender logs;
    private final ScheduledExecutorService scheduler;
    /**
     * Set once by shutdown; later shutdown calls and close checks see it and do nothing.
     */
    private final AtomicBoolean stopping = new AtomicBoolean();
    private ScheduledFuture<?> closeCheck;

    public AppService(ServerConfig serverConfig, AppRepository repository, LogStreamAppender logs, ScheduledExecutorService scheduler) {
        this.serverConfig = serverConfig;
        this.repository = repository;
        this.logs = logs;
        this.scheduler = scheduler;
    }

    public AppStatusModel status() {
        return new AppStatusModel(repository.checkHealth(), BuildData.VERSION, BuildData.BUILD,
                BuildData.COMMIT, AppConstants.ENVIRONMENT.id());
    }

    public byte[] consoleFile(String path) {
        // Paths that fail the pattern are reported as not found before any file access.
        if (!CONSOLE_PATH.matcher(path).matches()) {
            throw new NotFoundException();
        }
        // Example: "/js/app.js" becomes "console/js/app.js". It is resolved relative to the
        // working directory outside production and as a classpath resource in production.
        String file = "console%s".formatted(path);
        try {
            if (!AppConstants.IS_PRODUCTION) {
                Path source = Path.of("src/main/resources", file);
                if (!Files.isRegularFile(source)) {
                    throw new NotFoundException();
                }
                return Files.readAllBytes(source);
            } else {
                try (InputStream in = AppService.class.getClassLoader().getResourceAsStream(file)) {
                    if (in == null) {
                        throw new NotFoundException();
                    } else {
                        return in.readAllBytes();
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.error("Error leyendo el archivo de la consola <{}>", file, e);
            throw new BusinessException("El archivo de la consola <%s> no se puede leer".formatted(file), e);
        }
    }

    public String console() {
        try {
            if (!AppConstants.IS_PRODUCTION) {
                return Files.readString(Path.of("src/main/resources", CONSOLE_FILE));
            } else {
                try (InputStream in = AppService.class.getClassLoader().getResourceAsStream(CONSOLE_FILE)) {
                    if (in == null) {
                        throw new BusinessException("El archivo de la consola <%s> no está en el classpath".formatted(CONSOLE_FILE));
                    }
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            LOGGER.error("Error leyendo el archivo de la consola <{}>", CONSOLE_FILE, e);
            throw new BusinessException("El archivo de la consola <%s> no se puede leer".formatted(CONSOLE_FILE), e);
        }
    }

    public BlockingQueue<String> subscribeLogs() {
        return logs.subscribe();
    }

    public void unsubscribeLogs(BlockingQueue<String> queue) {
        logs.unsubscribe(queue);
        if (logs.subscribers() == 0) {
            scheduleCloseCheck();
        }
    }

    public void windowClosed() {
        LOGGER.info("Se cerró una ventana de la consola");
        scheduleCloseCheck();
    }

    /**
     * Does nothing when a console window already answers the liveness check. Otherwise it launches
     * Chrome or Edge in app mode on the local server port, and it only logs when no browser is
     * found or the launch fails.
     */
    public void openWindow() {
        if (isWindowOpen()) {
            LOGGER.info("La consola ya está abierta, no se abre ninguna ventana nueva");
            return;
        }
        String url = "http://localhost:%d/".formatted(serverConfig.port());
        Optional<Path> browser = findBrowser();
        if (browser.isEmpty()) {
            LOGGER.warn("No está instalado ni Chrome ni Edge, abre <{}> en un navegador", url);
            return;
        }
        try {
            new ProcessBuilder(browser.get().toString(), "--app=%s".formatted(url)).start();
            LOGGER.info("Consola <{}> abierta con <{}>", url, browser.get());
        } catch (IOException e) {
            LOGGER.error("Error abriendo la consola <{}> con <{}>", url, browser.get(), e);
        }
    }

    public void shutdown() {
        // compareAndSet lets only the first caller start the exit thread.
        if (!stopping.compareAndSet(false, true)) {
            return;
        }
        // Exits from a separate non-daemon thread after one second, so shutdown returns to its
        // caller first; an interrupt during the wait skips the exit.
        Thread.ofPlatform().name("talnonex-shutdown").daemon(false).start(() -> {
            try {
                TimeUnit.SECONDS.sleep(1);
                System.exit(0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * Cancels any pending check before scheduling a new one, so repeated close events restart the
     * grace period instead of stacking checks; nothing is scheduled once stopping is set.
     */
    private synchronized void scheduleCloseCheck() {
        if (stopping.get()) {
            return;
        }
        if (closeCheck != null) {
            closeCheck.cancel(false);
        }
        closeCheck = scheduler.schedule(this::shutdownWithoutWindow, CLOSE_GRACE_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Runs on the scheduler; exceptions are logged here instead of being left inside the scheduled
     * future.
     */
    private void shutdownWithoutWindow() {
        try {
            if (stopping.get() || isWindowOpen()) {
                return;
            }
            LOGGER.info("No hay ninguna ventana de la consola abierta tras <{}> segundos, apagando", CLOSE_GRACE_SECONDS);
            shutdown();
        } catch (Exception e) {
            LOGGER.error("Error comprobando si hay una ventana de la consola abierta", e);
        }
    }

    /**
     * Sends up to two pings 250 ms apart while any subscriber remains, then reports whether any
     * subscriber is still registered. This blocks the caller for up to about 500 ms, and an
     * interrupt ends the wait early.
     */
    private boolean isWindowOpen() {
        try {
            for (int i = 0; i < 2 && logs.subscribers() > 0; i++) {
                logs.ping();
                TimeUnit.MILLISECONDS.sleep(250);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return logs.subscribers() > 0;
    }

    /**
     * Checks Chrome under Program Files, Program Files (x86) and the local app data folder, then
     * Edge under Program Files (x86) and Program Files. It returns the first candidate that exists
     * as a regular file and skips unset environment variables.
     */
    private static Optional<Path> findBrowser() {
        return Stream.of(
                        inFolder("ProgramFiles", CHROME),
                        inFolder("ProgramFiles(x86)", CHROME),
                        inFolder("LOCALAPPDATA", CHROME),
                        inFolder("ProgramFiles(x86)", EDGE),
                        inFolder("ProgramFiles", EDGE))
                .flatMap(Optional::stream)
                .filter(path -> Files.isRegularFile(path))
                .findFirst();
    }

    private static Optional<Path> inFolder(String variable, String file) {
        return Optional.ofNullable(System.getenv(variable)).map(folder -> Path.of(folder, file));
    }
}
