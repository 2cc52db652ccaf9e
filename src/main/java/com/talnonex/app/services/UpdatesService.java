/*
 * Checks for, downloads and installs newer builds of the running application. fetch asks R2Service
 * for the latest release and caches it, with the check time, in volatile fields that status reads.
 * install runs only in production and one at a time: it fetches again, requires a newer version,
 * downloads next to the running JAR, verifies the checksum, launches a PowerShell installer and
 * shuts the app down so the installer can replace the JAR and restart. A background start-up task
 * deletes a download left beside the JAR by an earlier install.
 */
package com.talnonex.app.services;

import com.talnonex.app.services.external.R2Service;
import com.talnonex.domain.constants.AppConstants;
import com.talnonex.domain.models.LatestUpdateModel;
import com.talnonex.domain.models.UpdateStatusModel;
import com.talnonex.infra.async.AsyncExecutor;
import com.talnonex.infra.build.BuildData;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.UpdateUnavailableException;
import com.talnonex.utils.AppUtils;
import com.talnonex.utils.UpdateUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatesService {
  private static final Logger LOGGER = LoggerFactory.getLogger(UpdatesService.class);
  // Waits for this process to exit, replaces the JAR with the download, restarts it and deletes itself
  private static final String INSTALLER = """
    param([int]$ProcessId, [string]$Source, [string]$Target, [string]$Java)
    Wait-Process -Id $ProcessId -ErrorAction SilentlyContinue
    Move-Item -LiteralPath $Source -Destination $Target -Force
    Start-Process -FilePath $Java -ArgumentList '-jar', ('"{0}"' -f $Target) -WorkingDirectory (Split-Path -Parent $Target)
    Remove-Item -LiteralPath $PSCommandPath -Force
    """;

  private final R2Service r2Service;
  private final AppService appService;
  private final AsyncExecutor asyncExecutor;
  /**
   * Set while an install runs and reset only on failure, so after a successful launch no second
   * install can start before shutdown.
   */
  private final AtomicBoolean installing = new AtomicBoolean(false);

  /**
   * Null until the first fetch; status then reports no latest version and no update available.
   */
  private volatile LatestUpdateModel latest;
  /**
   * Epoch milliseconds of the last fetch that returned, null before any.
   */
  private volatile Long checkedAt;

  public UpdatesService(R2Service r2Service, AppService appService, AsyncExecutor asyncExecutor) {
    this.r2Service = r2Service;
    this.appService = appService;
    this.asyncExecutor = asyncExecutor;
  }

  public UpdateStatusModel status() {
    var known = latest;
    // Available only when an update is cached and AppUtils reports its version as newer than the
    // running build.
    var available = known != null && AppUtils.isNewer(BuildData.VERSION, known.version());
    return new UpdateStatusModel(
      BuildData.VERSION, known == null ? null : known.version(), available, checkedAt
    );
  }

  public UpdateStatusModel check() {
    fetch();
    return status();
  }

  /**
   * Runs on the async executor so start-up does not wait on the network; only BusinessException is
   * caught and logged.
   */
  public void checkInBackground() {
    asyncExecutor.run(() -> {
      try {
        // Cleanup comes first; a BusinessException thrown by it also skips the fetch.
        deleteLeftover();
        fetch();
      } catch (BusinessException e) {
        LOGGER.warn("No se pudieron buscar actualizaciones al arrancar", e);
      }
    });
  }

  public void install() {
    if (!AppConstants.IS_PRODUCTION) {
      throw new UpdateUnavailableException("solo se instala sobre el JAR de producción");
    }

    // compareAndSet lets a single caller through; concurrent callers fail at once instead of
    // waiting.
    if (!installing.compareAndSet(false, true)) {
      throw new UpdateUnavailableException("ya hay una instalación en curso");
    }

    try {
      // Fetches again rather than using the cached value, so the version check and the sha come
      // from a fresh lookup.
      var update = fetch();
      if (!AppUtils.isNewer(BuildData.VERSION, update.version())) {
        throw new UpdateUnavailableException("la versión <%s> ya es la última".formatted(BuildData.VERSION));
      }

      var jar = currentJar();
      var download = downloadPath(jar);
      r2Service.downloadLatestUpdate(download);
      // Checked against the sha from the same fetch before the installer is started.
      UpdateUtils.verify(download, update.sha());
      startInstaller(download, jar);
      LOGGER.info("Versión <{}> descargada, reiniciando para instalarla sobre <{}>", update.version(), jar);
    } catch (RuntimeException e) {
      // Clearing the flag on any runtime failure lets a later install retry.
      installing.set(false);
      throw e;
    }

    // Shutdown sits outside the try so the flag stays set; the installer waits for this process to
    // exit before moving the file.
    appService.shutdown();
  }

  private LatestUpdateModel fetch() {
    var update = r2Service.getLatestUpdate();
    latest = update;
    checkedAt = System.currentTimeMillis();
    LOGGER.info("Versión en ejecución <{}>, última versión <{}>", BuildData.VERSION, update.version());
    return update;
  }

  private Path currentJar() {
    try {
      // Location of the code source that loaded this class, converted from a URI to a path.
      return Path.of(UpdatesService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    } catch (URISyntaxException e) {
      LOGGER.error("No se pudo encontrar el JAR en ejecución", e);
      throw new BusinessException("No se pudo encontrar el JAR en ejecución", e);
    }
  }

  private Path downloadPath(Path jar) {
    // Sibling of the JAR with .update appended, so app.jar becomes app.jar.update in the same
    // folder.
    return jar.resolveSibling("%s.update".formatted(jar.getFileName()));
  }

  private void deleteLeftover() {
    // Outside production there is no installed JAR to clean up beside.
    if (!AppConstants.IS_PRODUCTION) {
      return;
    }

    var download = downloadPath(currentJar());
    try {
      if (Files.deleteIfExists(download)) {
        LOGGER.warn("Borrado <{}>, dejado por una actualización que no se instaló", download);
      }
    } catch (IOException e) {
      // A failed delete is only logged, so the background task still goes on to fetch.
      LOGGER.warn("No se pudo borrar <{}>, dejado por una actualización que no se instaló", download, e);
    }
  }

  private void startInstaller(Path download, Path jar) {
    // Executable of this process, passed to the installer so the restart uses the same Java.
    var javaPath = ProcessHandle.current().info().command()
      .orElseThrow(() -> new BusinessException("No se pudo encontrar el ejecutable de Java en ejecución"));

    try {
      // The installer script is written to a temp file, which the script removes itself once the
      // restart is launched.
      var script = Files.createTempFile("talnonex-update-", ".ps1");
      Files.writeString(script, INSTALLER);
      // The Bypass policy lets the script file run; its output is discarded and the process is not
      // waited for.
      new ProcessBuilder(
        "powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
        "-File", script.toString(),
        "-ProcessId", String.valueOf(ProcessHandle.current().pid()),
        "-Source", download.toString(),
        "-Target", jar.toString(),
        "-Java", javaPath
      ).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    } catch (IOException e) {
      LOGGER.error("No se pudo arrancar el instalador de la actualización", e);
      throw new BusinessException("No se pudo arrancar el instalador de la actualización", e);
    }
  }
}
