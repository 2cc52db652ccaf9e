/*
 * Keeps manual song lists as JSON records in the cloud LISTS collection and resolves their song
 * ids against the catalog. Every read decodes each record to ManualListModel and skips those whose
 * kind is not "manual". A list is supported only with schema version 1 and a non-null song list;
 * unsupported lists can still be listed and read, but with no songs, and cannot be edited. The
 * write methods are synchronized and each one returns the stored list by reading it back through
 * read.
 */
package com.talnonex.app.services;

import com.talnonex.domain.dtos.AddManualListSongsDto;
import com.talnonex.domain.dtos.SaveManualListDto;
import com.talnonex.domain.enums.CloudCollectionEnum;
import com.talnonex.domain.models.CatalogSongEntryModel;
import com.talnonex.domain.models.CloudRecordModel;
import com.talnonex.domain.models.ManualListDetailsModel;
import com.talnonex.domain.models.ManualListModel;
import com.talnonex.domain.models.ManualListSummaryModel;
import com.talnonex.domain.models.PhoneCatalogListModel;
import com.talnonex.infra.exceptions.InvalidRequestParameterException;
import com.talnonex.infra.exceptions.NotFoundException;
import com.talnonex.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Administra las listas manuales guardadas en la nube. Las listas nuevas crean su id y usan el formato actual;
 * las que no tienen un formato soportado solo se pueden leer.
 */
public class ManualListService {

    /**
     * Version written into new lists and the only version that supported accepts.
     */
    private static final int SCHEMA_VERSION = 1;

    private final CloudService cloudService;
    private final CatalogService catalogService;

    public ManualListService(CloudService cloudService, CatalogService catalogService) {
        this.cloudService = cloudService;
        this.catalogService = catalogService;
    }

    /**
     * Builds the catalog map once and reuses it for every list, so a call reads the catalog once
     * and the LISTS collection once.
     */
    public List<ManualListSummaryModel> list() {
        var songs = catalog();
        var result = new ArrayList<ManualListSummaryModel>();
        for (var record : cloudService.read(CloudCollectionEnum.LISTS)) {
            var manual = JsonUtils.decode(record.data(), ManualListModel.class);
            if (!"manual".equals(manual.kind())) {
                continue;
            }
            var supported = supported(manual);
            // Unsupported lists report zero songs and zero available songs instead of failing.
            var manualSongs = supported ? songs(manual, songs) : List.<CatalogSongEntryModel>of();
            result.add(new ManualListSummaryModel(
                    record.id(),
                    manual.name(),
                    supported,
                    manualSongs.size(),
                    (int) manualSongs.stream().filter(CatalogSongEntryModel::available).count()));
        }
        // Sorts by lowercase name with Locale.ROOT, so "beta" comes before "Charlie" whatever the
        // default locale.
        return result.stream().sorted(Comparator.comparing(list -> list.name().toLowerCase(Locale.ROOT))).toList();
    }

    /**
     * Returns the stored song ids without a catalog lookup, and leaves unsupported lists out
     * entirely.
     */
    public List<PhoneCatalogListModel> computed() {
        var result = new ArrayList<PhoneCatalogListModel>();
        for (var record : cloudService.read(CloudCollectionEnum.LISTS)) {
            var manual = JsonUtils.decode(record.data(), ManualListModel.class);
            if ("manual".equals(manual.kind()) && supported(manual)) {
                result.add(new PhoneCatalogListModel(record.id(), manual.name(), "manual", manual.songs()));
            }
        }
        return result;
    }

    /**
     * Throws NotFoundException through stored when the id is absent or the record is not a manual
     * list.
     */
    public ManualListDetailsModel read(String id) {
        var manual = stored(id);
        var supported = supported(manual);
        return new ManualListDetailsModel(id, manual.name(), supported,
                supported ? songs(manual, catalog()) : List.of());
    }

    public synchronized ManualListDetailsModel create(SaveManualListDto payload) {
        // The id is a random UUID and extra starts as an empty map.
        return save(UUID.randomUUID().toString(),
                new ManualListModel(SCHEMA_VERSION, "manual", payload.name(), payload.songs(), Map.of()));
    }

    public synchronized ManualListDetailsModel update(String id, SaveManualListDto payload) {
        // Keeps the stored schema version, kind and extra, and replaces only the name and the
        // songs.
        var manual = editable(id);
        return save(id, new ManualListModel(manual.schemaVersion(), manual.kind(), payload.name(),
                payload.songs(), manual.extra()));
    }

    public synchronized ManualListDetailsModel addSongs(String id, AddManualListSongsDto payload) {
        var manual = editable(id);
        // Conserva el orden de las canciones guardadas y descarta las repetidas.
        var songs = new LinkedHashSet<>(manual.songs());
        // For stored [a, b] and added [b, c] the saved list is [a, b, c].
        songs.addAll(payload.songs());
        return save(id, new ManualListModel(manual.schemaVersion(), manual.kind(), manual.name(),
                List.copyOf(songs), manual.extra()));
    }

    public synchronized void delete(String id) {
        // Called only for its check, so deleting an absent or non-manual id throws
        // NotFoundException instead of calling the cloud delete.
        stored(id);
        cloudService.delete(CloudCollectionEnum.LISTS, id);
    }

    /**
     * Writes a single record keyed by id, then reads the whole collection again to build the
     * result.
     */
    private ManualListDetailsModel save(String id, ManualListModel manual) {
        cloudService.save(CloudCollectionEnum.LISTS, Map.of(id, JsonUtils.encode(manual)));
        return read(id);
    }

    private ManualListModel stored(String id) {
        // Scans the whole collection and takes the first record with an equal id.
        var record = cloudService.read(CloudCollectionEnum.LISTS).stream()
                .filter(candidate -> candidate.id().equals(id))
                .findFirst()
                .orElseThrow(NotFoundException::new);
        var manual = JsonUtils.decode(record.data(), ManualListModel.class);
        if (!"manual".equals(manual.kind())) {
            throw new NotFoundException();
        }
        return manual;
    }

    private ManualListModel editable(String id) {
        var manual = stored(id);
        if (!supported(manual)) {
            // Stored lists that fail supported are rejected as a bad id, so update and addSongs
            // never rewrite them.
            throw new InvalidRequestParameterException("id");
        }
        return manual;
    }

    private boolean supported(ManualListModel list) {
        // The null check comes first so comparing a missing version cannot fail while unboxing.
        return list.schemaVersion() != null
                && list.schemaVersion() == SCHEMA_VERSION
                && list.songs() != null;
    }

    private Map<String, CatalogSongEntryModel> catalog() {
        // The merge function keeps the first entry for a repeated song id; Collectors.toMap
        // without it would throw IllegalStateException on duplicates.
        return catalogService.read().songs().stream()
                .collect(Collectors.toMap(CatalogSongEntryModel::id, Function.identity(), (first, duplicate) -> first));
    }

    private List<CatalogSongEntryModel> songs(ManualListModel manual, Map<String, CatalogSongEntryModel> catalog) {
        return manual.songs().stream()
                .map(id -> catalog.getOrDefault(id, new CatalogSongEntryModel(
                        id, id, null, null, List.of(), List.of(), null, false, null, null, 0, 0, null, false, false)))
                .toList();
    }

}
