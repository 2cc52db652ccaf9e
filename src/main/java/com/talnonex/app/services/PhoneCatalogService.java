/*
 * Keeps paired phones and the catalog in sync in two ways: watch polls every 15 seconds and shares
 * with each phone that reports changes or plays, and shareSoon merges bursts of requests into one
 * share with every reachable phone. share is the single path that applies phone edits and plays to
 * the catalog service, reads the catalog, computes smart and manual lists, and sends all of it
 * with the highest change time and play sequence it applied. The scheduler only triggers work; the
 * phone calls themselves run on the async executor.
 */
package com.talnonex.app.services;

import com.talnonex.app.services.external.PhoneApiService;
import com.talnonex.domain.dtos.PhoneCatalogChangeDto;
import com.talnonex.domain.dtos.PhonePlayDto;
import com.talnonex.domain.models.CatalogModel;
import com.talnonex.domain.models.PairedPhoneModel;
import com.talnonex.domain.models.PhoneCatalogLabelModel;
import com.talnonex.domain.models.PhoneCatalogListModel;
import com.talnonex.domain.models.PhoneCatalogModel;
import com.talnonex.domain.models.PhoneCatalogSongModel;
import com.talnonex.domain.models.PhoneConnectionModel;
import com.talnonex.infra.async.AsyncExecutor;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.PhoneApiException;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Applies the likes, ratings and plays recorded on paired phones and sends them the
 * merged catalog together with the computed lists. */
public class PhoneCatalogService {
    private static final Logger LOGGER = LoggerFactory.getLogger(PhoneCatalogService.class);
    /**
     * Sent with every catalog as its first field.
     */
    private static final int SCHEMA_VERSION = 1;
    /** Delay before a requested share, so a burst of edits is shared once. */
    private static final int SHARE_DELAY_SECONDS = 5;
    /** How often paired phones are asked for their changes. */
    private static final int WATCH_SECONDS = 15;

    private final PhoneService phoneService;
    private final PhoneApiService phoneApiService;
    private final CatalogService catalogService;
    private final SmartListService smartListService;
    private final ManualListService manualListService;
    private final AsyncExecutor asyncExecutor;
    private final ScheduledExecutorService scheduler;
    /**
     * Guards pendingShare only; share locks on the instance instead.
     */
    private final Object lock = new Object();
    /**
     * True while a poll pass is queued or running; it is cleared by pollPhones' finally block, or
     * in watch when queueing fails.
     */
    private final AtomicBoolean polling = new AtomicBoolean();
    /**
     * The most recently scheduled share; shareSoon replaces it.
     */
    private ScheduledFuture<?> pendingShare;

    public PhoneCatalogService(PhoneService phoneService, PhoneApiService phoneApiService,
                               CatalogService catalogService, SmartListService smartListService,
                               ManualListService manualListService,
                               AsyncExecutor asyncExecutor, ScheduledExecutorService scheduler) {
        this.phoneService = phoneService;
        this.phoneApiService = phoneApiService;
        this.catalogService = catalogService;
        this.smartListService = smartListService;
        this.manualListService = manualListService;
        this.asyncExecutor = asyncExecutor;
        this.scheduler = scheduler;
    }

    /** Starts the recurring phone poll. Only one pass runs at a time. */
    public void watch() {
        // Each tick only hands work off, and its exceptions are caught because
        // scheduleWithFixedDelay stops all later runs once a tick throws.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                // A tick that finds a pass still in progress does nothing.
                if (polling.compareAndSet(false, true)) {
                    asyncExecutor.run(this::pollPhones);
                }
            } catch (RuntimeException exception) {
                // pollPhones never started, so its finally block will not clear the flag.
                polling.set(false);
                LOGGER.warn("No se pudo preguntar a los teléfonos por sus cambios", exception);
            }
        }, WATCH_SECONDS, WATCH_SECONDS, TimeUnit.SECONDS);
    }

    /** Renews the countdown, so bursts of requests collapse into one share. */
    public void shareSoon() {
        synchronized (lock) {
            if (pendingShare != null) {
                // cancel(false) does not interrupt a share that already fired. Example: three
                // calls within 2 seconds lead to one share 5 seconds after the last call.
                pendingShare.cancel(false);
            }
            pendingShare = scheduler.schedule(() -> asyncExecutor.run(this::shareWithReachable),
                    SHARE_DELAY_SECONDS, TimeUnit.SECONDS);
        }
    }

    /** Shares the catalog with each paired phone that has changes or plays to send. */
    private void pollPhones() {
        try {
            for (PairedPhoneModel phone : phoneService.paired()) {
                try {
                    PhoneConnectionModel connection = phoneService.connection(phone.id());
                    // A BusinessException while asking for changes is logged at debug level and
                    // only skips this phone.
                    if (phoneApiService.catalogChanges(connection).isEmpty()
                            && quietPlays(connection).isEmpty()) {
                        continue;
                    }
                    // share asks the phone for its changes and plays again, so the poll's own
                    // reads are discarded.
                    share(phone.id());
                } catch (BusinessException exception) {
                    LOGGER.debug("El teléfono <{}> no respondió por sus cambios: {}", phone.name(), exception.getMessage());
                }
            }
        } finally {
            // Clears the flag even if listing paired phones throws, so the next tick can poll.
            polling.set(false);
        }
    }

    /** Reads the phone's plays, treating an API error as no plays without logging it. */
    private List<PhonePlayDto> quietPlays(PhoneConnectionModel phone) {
        try {
            return phoneApiService.catalogPlays(phone);
        } catch (PhoneApiException exception) {
            return List.of();
        }
    }

    /** Shares the catalog with every available paired phone; the rest are skipped. */
    private void shareWithReachable() {
        for (PairedPhoneModel phone : phoneService.paired()) {
            try {
                // Unavailable phones are skipped, and any runtime error is caught per phone so one
                // phone's failure does not stop the others.
                Optional<String> reason = phoneService.unavailable(phone.id());
                if (reason.isEmpty()) {
                    share(phone.id());
                } else {
                    LOGGER.debug("El catálogo no se envía al teléfono <{}>: {}", phone.name(), reason.get());
                }
            } catch (RuntimeException exception) {
                LOGGER.warn("No se pudo compartir el catálogo con el teléfono <{}>", phone.name(), exception);
            }
        }
    }

    /** Shares are serialized so the read-then-send never interleaves. */
    public synchronized void share(String phoneId) {
        try {
            PhoneConnectionModel phone = phoneService.connection(phoneId);
            // Phone edits are applied before the catalog is read.
            List<PhoneCatalogChangeDto> changes = phoneApiService.catalogChanges(phone);
            // Edits are applied before the catalog is read, so the catalog sent back already
            // includes them.
            changes.forEach(this::apply);
            List<PhonePlayDto> plays = plays(phone);
            // Plays are recorded before the read so the play counts sent out include them.
            catalogService.recordPlays(plays);
            CatalogModel catalog = catalogService.read();
            List<PhoneCatalogListModel> lists = Stream.concat(smartListService.computed(catalog.songs()).stream(),
                    manualListService.computed().stream()).toList();
            // The highest change time and play sequence, or null when there are none; for example,
            // changes at 100 and 250 give 250.
            Long applied = changes.stream().map(PhoneCatalogChangeDto::at).max(Long::compare).orElse(null);
            Long playsApplied = plays.stream().map(PhonePlayDto::seq).max(Long::compare).orElse(null);
            phoneApiService.catalog(phone, new PhoneCatalogModel(SCHEMA_VERSION, applied, playsApplied,
                    catalog.labels().stream().map(label -> new PhoneCatalogLabelModel(label.id(), label.name(), label.background(), label.color())).toList(),
                    catalog.songs().stream().map(song -> new PhoneCatalogSongModel(song.id(), song.title(), song.artist(),
                            song.duration(), song.folders(), song.labels(), song.rating(), song.liked(), song.addedAt(),
                            song.plays(), song.skips(), song.lastPlayed())).toList(), lists));
            LOGGER.info("Catálogo enviado al teléfono <{}> con <{}> canciones y <{}> listas, aplicados <{}> cambios y <{}> reproducciones del teléfono",
                    phone.name(), catalog.songs().size(), lists.size(), changes.size(), plays.size());
        } catch (BusinessException exception) {
            LOGGER.warn("No se pudo compartir el catálogo con el teléfono <{}>", phoneId, exception);
        }
    }

    private List<PhonePlayDto> plays(PhoneConnectionModel phone) {
        try {
            return phoneApiService.catalogPlays(phone);
        } catch (PhoneApiException exception) {
            // An API error means an empty play list; it is logged at info level and the share
            // still goes ahead.
            LOGGER.info("El teléfono <{}> aún no envía reproducciones: {}", phone.name(), exception.getMessage());
            return List.of();
        }
    }

    private void apply(PhoneCatalogChangeDto change) {
        // A change with neither liked nor rating set is ignored, and a failing change is logged so
        // the remaining changes are still applied.
        if (change.liked() == null && change.rating() == null) {
            return;
        }
        try {
            catalogService.applyPhoneChange(change);
        } catch (BusinessException exception) {
            LOGGER.warn("No se pudo aplicar el cambio del teléfono a la canción <{}>", change.id(), exception);
        }
    }
}
