/*
 * Installs every tool of MediaToolEnum into a tools folder under the home directory from its
 * latest GitHub release. Each install fetches the release, downloads its asset into a hidden work
 * folder, checks the digest, moves the file or extracts the named executables from a zip, and only
 * then records the release in the repository. A tool counts as installed only when all its
 * executables exist as regular files and a release is recorded. The busy flag lets only one of
 * installMissing or update run at a time; both hand work to asyncExecutor and clear it in a
 * finally block. The latest map caches release names for list to flag updates.
 */
package com.talnonex.app.services;

import com.talnonex.app.repositories.MediaToolsRepository;
import com.talnonex.app.services.external.GitHubService;
import com.talnonex.domain.constants.AppConstants;
import com.talnonex.domain.enums.MediaToolEnum;
import com.talnonex.domain.models.MediaToolModel;
import com.talnonex.domain.models.MediaToolReleaseModel;
import com.talnonex.infra.async.AsyncExecutor;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.MediaToolsBusyException;
import com.talnonex.utils.AppUtils;
import com.talnonex.utils.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descarga las herramientas multimedia desde la última release publicada en GitHub. En el arranque completa lo
 * que falta; el usuario puede forzar la actualización de todas.
 */
public class MediaToolsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MediaToolsService.class);
    private static final Path FOLDER = AppConstants.HOME_DIR.resolve("tools");
    /**
     * With 3 attempts a failing tool waits 10 seconds twice, 20 seconds in all, before it is given
     * up.
     */
    private static final int ATTEMPTS = 3;
    private static final Duration RETRY_DELAY = Duration.ofSeconds(10);

    private final MediaToolsRepository repository;
    private final GitHubService gitHubService;
    private final NotificationService notificationService;
    private final AsyncExecutor asyncExecutor;
    /**
     * Set only by compareAndSet in installMissing and update and cleared when their background
     * task ends, whether it failed or not.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    // Última release publicada de cada herramienta, en memoria.
    private final Map<String, String> latest = new ConcurrentHashMap<>();

    public MediaToolsService(MediaToolsRepository repository, GitHubService gitHubService,
                             NotificationService notificationService, AsyncExecutor asyncExecutor) {
        this.repository = repository;
        this.gitHubService = gitHubService;
        this.notificationService = notificationService;
        this.asyncExecutor = asyncExecutor;
    }

    /** Estado de cada herramienta para la pestaña de herramientas. */
    public List<MediaToolModel> list() {
        return Arrays.stream(MediaToolEnum.values()).map(tool -> {
            var release = installedRelease(tool);
            var newest = latest.get(tool.id());
            // An update is reported only when the tool is installed, its latest release is known
            // and the two names differ; any difference counts, with no ordering of releases.
            return new MediaToolModel(tool.id(), tool.label(), tool.purpose(), release, release != null,
                    newest, release != null && newest != null && !newest.equals(release), busy.get());
        }).toList();
    }

    /** Cierto cuando todas las herramientas ya están listas para usarse. */
    public boolean ready() {
        return Arrays.stream(MediaToolEnum.values()).allMatch(this::installed);
    }

    public boolean installed(MediaToolEnum tool) {
        return installedRelease(tool) != null;
    }

    public Path executable(String name) {
        // Resolves the name inside the tools folder without checking that the file exists.
        return FOLDER.resolve(name);
    }

    public Path folder() {
        return FOLDER;
    }

    /** Completa en segundo plano las herramientas que todavía no están; no hace nada si se ejecuta otra acción. */
    public void installMissing() {
        // Returns quietly when busy so a startup call never fails because another action is
        // running.
        if (!busy.compareAndSet(false, true)) {
            return;
        }
        // Computed on the calling thread, before the background task starts.
        var missing = Arrays.stream(MediaToolEnum.values()).filter(tool -> installedRelease(tool) == null).toList();
        asyncExecutor.run(() -> {
            try {
                if (missing.isEmpty()) {
                    LOGGER.info("Cada herramienta multimedia ya está instalada en <{}>", FOLDER);
                } else {
                    process(missing);
                }
            } finally {
                busy.set(false);
            }
            // Se lee después de liberar la tarea, así las demás acciones no esperan a esta lectura.
            readLatest();
        });
    }

    /** Actualiza en segundo plano todas las herramientas a su última release; falla si hay otra acción en curso. */
    public void update() {
        if (!busy.compareAndSet(false, true)) {
            // Unlike installMissing, a busy service is reported to the caller.
            throw new MediaToolsBusyException();
        }
        asyncExecutor.run(() -> {
            try {
                // Every tool is passed, but installLatest skips those already at their latest
                // release.
                process(List.of(MediaToolEnum.values()));
            } finally {
                busy.set(false);
            }
        });
    }

    private void process(List<MediaToolEnum> tools) {
        LOGGER.info("Procesando las herramientas multimedia {} en <{}>...",
                tools.stream().map(MediaToolEnum::id).toList(), FOLDER);
        var startedAt = System.currentTimeMillis();
        // count drives the stream, so each tool is tried in turn and one failure does not stop the
        // rest; failed holds how many gave up after all attempts.
        var failed = tools.stream().filter(tool -> !installWithRetries(tool)).count();
        LOGGER.info("Herramientas multimedia procesadas {}", AppUtils.elapsedTime(startedAt));
        // One notification covers the whole run, for example "2 herramientas no se pudieron
        // instalar" when two tools failed.
        notificationService.send(failed == 0 ? "Herramientas multimedia listas"
                : "Las herramientas multimedia fallaron",
                failed == 0 ? "Cada herramienta está al día"
                        : "%d herramientas no se pudieron instalar".formatted(failed), "#settings/media-tools");
    }

    /**
     * Lee la última release de cada herramienta para que la pestaña pueda avisar de las nuevas. Un fallo aquí
     * solo se registra y no interrumpe nada.
     */
    private void readLatest() {
        // Each tool is read separately, so one failure leaves that tool's cached value as it was
        // and the others still update.
        for (var tool : MediaToolEnum.values()) {
            try {
                latest.put(tool.id(), latestRelease(tool).release());
            } catch (Exception exception) {
                LOGGER.warn("La última release de la herramienta multimedia <{}> no se pudo leer", tool.id(), exception);
            }
        }
        // Reuses list so the log uses the same rule as the tab for what is outdated.
        var outdated = list().stream().filter(MediaToolModel::updateAvailable).map(MediaToolModel::id).toList();
        if (outdated.isEmpty()) {
            LOGGER.info("Cada herramienta multimedia instalada está en su última release");
        } else {
            LOGGER.info("Las herramientas multimedia {} tienen una release nueva, actualízalas desde las herramientas", outdated);
        }
    }

    /**
     * Returns true on the first success; after the third failure it returns false without waiting,
     * and an interrupted wait also ends the attempts early.
     */
    private boolean installWithRetries(MediaToolEnum tool) {
        for (var attempt = 1; attempt <= ATTEMPTS; attempt++) {
            try {
                installLatest(tool);
                return true;
            } catch (Exception exception) {
                LOGGER.error("No se pudo instalar la herramienta multimedia <{}>, intento {} de {}",
                        tool.id(), attempt, ATTEMPTS, exception);
                if (attempt == ATTEMPTS || !waitBeforeRetry()) {
                    return false;
                }
            }
        }
        return false;
    }

    private boolean waitBeforeRetry() {
        try {
            Thread.sleep(RETRY_DELAY);
            return true;
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so the caller's thread can still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void installLatest(MediaToolEnum tool) throws IOException {
        var latest = latestRelease(tool);
        var installed = installedRelease(tool);
        // The cache is updated even when nothing is installed, so list knows the latest release
        // right away.
        this.latest.put(tool.id(), latest.release());
        // Installed is null when the executables are missing, so such a tool is always
        // reinstalled.
        if (latest.release().equals(installed)) {
            LOGGER.info("La herramienta multimedia <{}> está al día en <{}>", tool.id(), installed);
            return;
        }
        install(tool, latest);
        // Se registra solo tras instalar los ejecutables, así una instalación a medias no queda como válida.
        repository.saveRelease(tool, latest.release());
        LOGGER.info("Herramienta multimedia <{}> instalada en <{}>", tool.id(), latest.release());
    }

    private MediaToolReleaseModel latestRelease(MediaToolEnum tool) {
        return gitHubService.getLatestRelease(tool);
    }

    private void install(MediaToolEnum tool, MediaToolReleaseModel release) throws IOException {
        // La descarga y su comprobación se hacen en una carpeta oculta que se borra al terminar.
        var work = FOLDER.resolve(".%s".formatted(tool.id()));
        // Clears anything left by an earlier run before downloading again.
        delete(work);
        Files.createDirectories(work);
        try {
            var archive = work.resolve(release.asset());
            var digest = HttpUtils.download(release.url(), archive, release.algorithm());
            // Compared ignoring case so hex digests in upper or lower case match.
            if (!digest.equalsIgnoreCase(release.digest())) {
                throw new BusinessException(
                        "La descarga de <%s> no coincide con su %s, se esperaba <%s> pero fue <%s>"
                                .formatted(release.asset(), release.algorithm(), release.digest(), digest));
            }
            if (release.asset().endsWith(".zip")) {
                extract(tool, archive);
            } else {
                // A single file asset is renamed to the tool's first executable name, replacing
                // any installed copy.
                Files.move(archive, FOLDER.resolve(tool.executables().getFirst()), StandardCopyOption.REPLACE_EXISTING);
                FOLDER.resolve(tool.executables().getFirst()).toFile().setExecutable(true);
            }
        } finally {
            delete(work);
        }
    }

    private void extract(MediaToolEnum tool, Path archive) throws IOException {
        // Executables are matched by file name only, ignoring the folders inside the zip.
        var pending = new HashSet<>(tool.executables());
        try (var zip = new ZipFile(archive.toFile())) {
            // Every executable is looked for before any is copied, so a download that lacks one
            // replaces none of the installed ones.
            var missing = new HashSet<>(pending);
            zip.stream().filter(entry -> !entry.isDirectory())
                    .forEach(entry -> missing.remove(Path.of(entry.getName()).getFileName().toString()));
            if (!missing.isEmpty()) {
                throw new BusinessException("La descarga de <%s> no contiene %s".formatted(tool.id(), missing));
            }
            for (var entry : zip.stream().toList()) {
                var name = Path.of(entry.getName()).getFileName().toString();
                // Removing from pending means only the first entry with a given name is copied and
                // later duplicates are skipped.
                if (entry.isDirectory() || !pending.remove(name)) {
                    continue;
                }
                try (var input = zip.getInputStream(entry)) {
                    Files.copy(input, FOLDER.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                    FOLDER.resolve(name).toFile().setExecutable(true);
                }
            }
        }
        // The release is still not registered.
        if (!pending.isEmpty()) {
            throw new BusinessException("La descarga de <%s> no contiene %s".formatted(tool.id(), pending));
        }
    }

    /** Release instalada, o {@code null} si no hay instalación válida. */
    private String installedRelease(MediaToolEnum tool) {
        // Una release registrada sin los ejecutables no sirve.
        if (!executablesExist(tool)) {
            return null;
        }
        // Reads the repository's releases on each call, so a null also comes back when no release
        // was recorded.
        return repository.getReleases().get(tool.id());
    }

    private boolean executablesExist(MediaToolEnum tool) {
        return tool.executables().stream().allMatch(name -> Files.isRegularFile(FOLDER.resolve(name)));
    }

    private void delete(Path folder) throws IOException {
        if (!Files.exists(folder)) {
            return;
        }
        try (var paths = Files.walk(folder)) {
            // Reverse order puts children before their parent folders, so each folder is empty
            // when it is deleted.
            for (var path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }

}
