/*
 * Manages the stored list of libraries for each collection and sends copy work to the right
 * copier: YouTubeLibraryService for YOUTUBE, MirrorLibraryService for every other collection.
 * `create`, `update` and `delete` check paths and rewrite the whole list under the instance lock.
 * `followPhones`, also under that lock, keeps one mirror per collection for each paired phone in
 * the same list. `watch` schedules `resumePending` every 30 seconds; each sweep restarts
 * interrupted copies and refreshes mirrors whose phone has just become reachable.
 */
package com.talnonex.app.services;

import com.talnonex.app.repositories.LibraryRepository;
import com.talnonex.domain.dtos.SaveLibraryDto;
import com.talnonex.domain.enums.LibraryCollectionEnum;
import com.talnonex.domain.interfaces.LibraryCopierInterface;
import com.talnonex.domain.models.LibraryCollectionModel;
import com.talnonex.domain.models.LibraryModel;
import com.talnonex.domain.models.PairedPhoneModel;
import com.talnonex.domain.models.SettingsModel;
import com.talnonex.infra.exceptions.InvalidRequestBodyException;
import com.talnonex.infra.exceptions.LibraryBusyException;
import com.talnonex.infra.exceptions.LibraryUnavailableException;
import com.talnonex.infra.exceptions.NotFoundException;
import com.talnonex.utils.ExplorerUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibraryService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LibraryService.class);
    /**
     * Delay in seconds between the end of one `resumePending` sweep and the start of the next.
     */
    private static final long WATCH_SECONDS = 30;

    private final LibraryRepository repository;
    private final SettingsService settingsService;
    private final YouTubeLibraryService youTubeLibraryService;
    private final MirrorLibraryService mirrorLibraryService;
    private final PhoneService phoneService;
    private final ScheduledExecutorService scheduler;
    // Espejos cuyo teléfono ya se vio disponible en un barrido anterior
    private final Set<String> reachable = ConcurrentHashMap.newKeySet();

    public LibraryService(
        LibraryRepository repository,
        SettingsService settingsService,
        YouTubeLibraryService youTubeLibraryService,
        MirrorLibraryService mirrorLibraryService,
        PhoneService phoneService,
        ScheduledExecutorService scheduler
    ) {
        this.repository = repository;
        this.settingsService = settingsService;
        this.youTubeLibraryService = youTubeLibraryService;
        this.mirrorLibraryService = mirrorLibraryService;
        this.phoneService = phoneService;
        this.scheduler = scheduler;
    }

    /**
     * Legacy data is removed before the first sweep is scheduled. With a fixed delay, each sweep
     * starts only after the previous one ends, so sweeps never overlap.
     */
    public void watch() {
        repository.removeLegacy();
        // El primer barrido corre sin demora para reanudar enseguida las copias interrumpidas
        scheduler.scheduleWithFixedDelay(this::resumePending, 0, WATCH_SECONDS, TimeUnit.SECONDS);
    }

    public LibraryCollectionModel collection(LibraryCollectionEnum collection) {
        // Runs first so that mirrors for newly paired phones appear in the result and mirrors for
        // unpaired, idle phones are gone from it.
        followPhones();
        List<LibraryModel> libraries = repository.readLibraries().stream()
            .filter(library -> library.collection() == collection)
            .toList();
        return copier(collection).collection(collection, libraries);
    }

    /**
     * Passing a null `ownId` checks the path against every disk library. The new entry gets a
     * random UUID and a null phone, which makes it a disk library, not a phone mirror.
     */
    public synchronized LibraryModel create(LibraryCollectionEnum collection, SaveLibraryDto dto) {
        checkPath(collection, dto, null);
        LibraryModel library = new LibraryModel(
            UUID.randomUUID().toString(), dto.name(), collection, dto.path(), null
        );
        List<LibraryModel> libraries = new ArrayList<>(repository.readLibraries());
        libraries.add(library);
        repository.saveLibraries(libraries);
        LOGGER.info("Biblioteca <{}> de <{}> creada en <{}>", library.name(), collection.id(), library.path());
        return library;
    }

    /**
     * `drive` rejects unknown ids and phone mirrors, and the busy check refuses changes while the
     * copier reports a copy running for this id. The replacement keeps its id and collection and
     * takes its name and path from the request. Passing its own id to `checkPath` lets it keep its
     * current path without clashing with itself.
     */
    public synchronized LibraryModel update(LibraryCollectionEnum collection, String id, SaveLibraryDto dto) {
        LibraryModel current = drive(collection, id);
        if (copier(collection).busy(id)) {
            throw new LibraryBusyException(current.name());
        }

        checkPath(collection, dto, id);
        LibraryModel library = new LibraryModel(id, dto.name(), collection, dto.path(), null);
        repository.saveLibraries(repository.readLibraries().stream()
            .map(candidate -> candidate.id().equals(id) ? library : candidate)
            .toList());
        LOGGER.info("Biblioteca <{}> actualizada en <{}>", library.name(), library.path());
        return library;
    }

    /**
     * Uses the same guards as `update`. Only the list entry and the stored state under this id are
     * removed.
     */
    public synchronized void delete(LibraryCollectionEnum collection, String id) {
        LibraryModel library = drive(collection, id);
        if (copier(collection).busy(id)) {
            throw new LibraryBusyException(library.name());
        }

        repository.saveLibraries(repository.readLibraries().stream()
            .filter(candidate -> !candidate.id().equals(id))
            .toList());
        // Borra también el estado guardado de la biblioteca; sus archivos quedan en disco
        repository.remove(id);
        LOGGER.info("Biblioteca <{}> borrada, sus archivos se quedan en <{}>", library.name(), library.path());
    }

    /**
     * `find` also checks that the id belongs to the given collection. The boolean that `start`
     * returns is not used here.
     */
    public void start(LibraryCollectionEnum collection, String id) {
        copier(collection).start(find(collection, id));
    }

    public void openFolder(LibraryCollectionEnum collection, String id) {
        LibraryModel library = find(collection, id);
        // Los espejos de teléfono no tienen carpeta local que abrir
        if (library.phone() != null) {
            throw new LibraryUnavailableException(
                "<%s> está en un teléfono Android, que no tiene carpeta en este equipo".formatted(library.name())
            );
        }

        // The copier's reason, if any, becomes the exception message; the folder is opened only
        // when there is no reason.
        copier(collection).unavailable(library).ifPresent(reason -> {
            throw new LibraryUnavailableException(reason);
        });
        ExplorerUtils.open(Path.of(library.path()));
    }

    private void resumePending() {
        try {
            followPhones();
            // Disponibilidad de cada teléfono, consultada una sola vez por barrido
            Map<String, Boolean> phones = new HashMap<>();
            for (LibraryModel library : repository.readLibraries()) {
                LibraryCopierInterface copier = copier(library.collection());
                if (copier.busy(library.id())) {
                    continue;
                }

                // Un espejo cuyo teléfono acaba de aparecer en la red se actualiza; el resto solo
                // se reanuda si su copia quedó interrumpida y la biblioteca está disponible
                boolean appeared = library.phone() != null && appeared(library, phones);
                if (!appeared && (!repository.wasRunning(library.id())
                        || copier.unavailable(library).isPresent())) {
                    continue;
                }

                try {
                    if (copier.start(library)) {
                        LOGGER.info(appeared
                            ? "Actualizando la biblioteca <{}>, su teléfono apareció en la red"
                            : "Reanudando la copia interrumpida de la biblioteca <{}>", library.name());
                    }
                } catch (Exception e) {
                    // Se reintenta en el siguiente ciclo
                    LOGGER.info("La copia de la biblioteca <{}> todavía no puede arrancar: {}", library.name(), e.getMessage());
                }
            }
        } catch (Exception e) {
            // Una excepción sin capturar cancelaría las siguientes ejecuciones del scheduler
            LOGGER.error("No se pudieron revisar las bibliotecas que esperan para reanudarse", e);
        }
    }

    /**
     * Devuelve true solo en el barrido en que el teléfono del espejo pasa a estar disponible.
     */
    private boolean appeared(LibraryModel library, Map<String, Boolean> phones) {
        // A phone counts as reachable when `phoneService.unavailable` returns empty.
        // `reachable.add` returns true only when the id was not already in the set, and an
        // unreachable sweep removes it. For example, sweeps that find the phone reachable,
        // reachable, unreachable, reachable give true, false, false, true.
        if (phones.computeIfAbsent(library.phone(), id -> phoneService.unavailable(id).isEmpty())) {
            return reachable.add(library.id());
        }
        reachable.remove(library.id());
        return false;
    }

    /**
     * Sincroniza los espejos con los teléfonos emparejados: crea uno por colección para cada
     * teléfono y borra los de teléfonos ya no emparejados que no estén copiando.
     */
    private synchronized void followPhones() {
        // A mirror of an unpaired phone is kept while its copier is busy and removed on a later
        // call once idle. Its stored state is removed together with its list entry.
        List<PairedPhoneModel> phones = phoneService.paired();
        List<LibraryModel> current = repository.readLibraries();
        List<LibraryModel> libraries = new ArrayList<>();
        for (LibraryModel library : current) {
            if (library.phone() != null
                && phones.stream().noneMatch(phone -> phone.id().equals(library.phone()))
                && !copier(library.collection()).busy(library.id())) {
                repository.remove(library.id());
                LOGGER.info("Espejo <{}> de <{}> borrado, su teléfono ya no está emparejado",
                    library.name(), library.collection().id());
                continue;
            }

            libraries.add(library);
        }

        // Adds a mirror named after the phone, with a null path, for each LibraryCollectionEnum
        // value the phone lacks. A freshly paired phone therefore gets one mirror per collection.
        for (PairedPhoneModel phone : phones) {
            for (LibraryCollectionEnum collection : LibraryCollectionEnum.values()) {
                if (libraries.stream().noneMatch(library -> phone.id().equals(library.phone())
                        && library.collection() == collection)) {
                    libraries.add(new LibraryModel(UUID.randomUUID().toString(), phone.name(), collection, null, phone.id()));
                    LOGGER.info("Espejo <{}> de <{}> creado para su teléfono", phone.name(), collection.id());
                }
            }
        }

        // Saves only when the rebuilt list differs from the list read at the start, so a sweep
        // with unchanged pairings does not rewrite the repository.
        if (!libraries.equals(current)) {
            repository.saveLibraries(libraries);
        }
    }

    /**
     * For YOUTUBE, `youTubeLibraryService.syncedRoot()` is called before any path check and its
     * result is not used, so an exception from it stops the save.
     */
    private void checkPath(LibraryCollectionEnum collection, SaveLibraryDto dto, String ownId) {
        if (collection == LibraryCollectionEnum.YOUTUBE) {
            youTubeLibraryService.syncedRoot();
        }

        // La carpeta no puede estar dentro de las carpetas configuradas en ajustes ni contenerlas
        Path candidate = Path.of(dto.path()).toAbsolutePath().normalize();
        SettingsModel settings = settingsService.read();
        Map<String, String> folders = new LinkedHashMap<>();
        if (settings.musicFolder() != null) folders.put("la carpeta de música", settings.musicFolder());
        if (settings.videoFolder() != null) folders.put("la carpeta de videos", settings.videoFolder());
        if (settings.localMusicFolder() != null) folders.put("la carpeta de música local", settings.localMusicFolder());
        for (Map.Entry<String, String> folder : folders.entrySet()) {
            if (overlaps(candidate, Path.of(folder.getValue()))) {
                throw new InvalidRequestBodyException(
                    "Error de validación del JSON: <path> no puede estar dentro de %s ni contenerla".formatted(folder.getKey())
                );
            }
        }

        // Ni solaparse con otra biblioteca en disco; los espejos de teléfono no tienen carpeta local
        for (LibraryModel library : repository.readLibraries()) {
            // Skipping its own id lets an update keep the same path; phone mirrors are skipped
            // because they have no local path to compare.
            if (library.id().equals(ownId) || library.phone() != null) {
                continue;
            }

            if (overlaps(candidate, Path.of(library.path()))) {
                throw new InvalidRequestBodyException(
                    "Error de validación del JSON: <path> se solapa con el espejo <%s>".formatted(library.name())
                );
            }
        }
    }

    /**
     * Path.startsWith compares whole name elements, so equal paths or one nested in the other
     * overlap. For example, /data/lib and /data overlap, while /music/a and /music/ab do not.
     */
    private boolean overlaps(Path first, Path second) {
        Path one = first.toAbsolutePath().normalize();
        Path other = second.toAbsolutePath().normalize();
        return one.startsWith(other) || other.startsWith(one);
    }

    private LibraryCopierInterface copier(LibraryCollectionEnum collection) {
        return collection == LibraryCollectionEnum.YOUTUBE ? youTubeLibraryService : mirrorLibraryService;
    }

    /**
     * Also throws NotFoundException when the id exists but belongs to another collection.
     */
    private LibraryModel find(LibraryCollectionEnum collection, String id) {
        return repository.readLibraries().stream()
            .filter(library -> library.id().equals(id) && library.collection() == collection)
            .findFirst()
            .orElseThrow(NotFoundException::new);
    }

    /**
     * Phone mirrors are refused for update and delete; only `followPhones` adds or removes them.
     */
    private LibraryModel drive(LibraryCollectionEnum collection, String id) {
        LibraryModel library = find(collection, id);
        if (library.phone() != null) {
            throw new LibraryUnavailableException(
                "<%s> sigue al emparejamiento de su teléfono: no se puede editar ni borrar, olvida el teléfono en su lugar".formatted(library.name())
            );
        }

        return library;
    }
}
