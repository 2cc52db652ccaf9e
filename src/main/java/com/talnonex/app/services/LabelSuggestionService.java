/*
 * Asks an AI provider to suggest labels for catalog songs that have none, stores the suggestions
 * and lets them be applied or dismissed. `start` claims the `running` flag and hands `analyze` to
 * the async executor. `analyze` sends pending songs in batches and, through `add`, saves each
 * batch's suggestions and marks its songs as analyzed as soon as the batch returns. `status`
 * reports providers with keys, whether a run is active, the last failure, the pending count and
 * token estimate, and the stored suggestions joined with song data. `apply` creates labels and
 * assigns songs through CatalogService; both `apply` and `dismiss` then drop the reviewed
 * suggestions from the store.
 */
package com.talnonex.app.services;

import com.talnonex.app.repositories.LabelSuggestionRepository;
import com.talnonex.app.services.external.AiService;
import com.talnonex.domain.dtos.LabelSuggestionKeyDto;
import com.talnonex.domain.dtos.ReviewLabelSuggestionsDto;
import com.talnonex.domain.dtos.SaveCatalogLabelDto;
import com.talnonex.domain.dtos.UpdateCatalogSongsDto;
import com.talnonex.domain.enums.AiProviderEnum;
import com.talnonex.domain.models.AiJsonResponseModel;
import com.talnonex.domain.models.CatalogLabelEntryModel;
import com.talnonex.domain.models.CatalogModel;
import com.talnonex.domain.models.CatalogSongEntryModel;
import com.talnonex.domain.models.LabelSuggestionEntryModel;
import com.talnonex.domain.models.LabelSuggestionModel;
import com.talnonex.domain.models.LabelSuggestionsModel;
import com.talnonex.domain.models.LabelSuggestionsStatusModel;
import com.talnonex.infra.async.AsyncExecutor;
import com.talnonex.infra.exceptions.LabelSuggestionsBusyException;
import com.talnonex.utils.AppUtils;
import com.talnonex.utils.LabelSuggestionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabelSuggestionService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LabelSuggestionService.class);
    /**
     * Link attached to both the success and the failure notification of a run.
     */
    private static final String LINK = "#ai/labels";

    private final LabelSuggestionRepository repository;
    private final CatalogService catalogService;
    private final SettingsService settingsService;
    private final AiService aiService;
    private final NotificationService notificationService;
    private final AsyncExecutor asyncExecutor;
    /**
     * Set while an analysis runs. It is claimed in `start` and cleared in the `finally` block of
     * `analyze`, so at most one run is active.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Message of the last failed run, cleared when a new run starts. It is volatile because the
     * background run writes it and `status` reads it from other threads.
     */
    private volatile String failure;

    public LabelSuggestionService(
        LabelSuggestionRepository repository,
        CatalogService catalogService,
        SettingsService settingsService,
        AiService aiService,
        NotificationService notificationService,
        AsyncExecutor asyncExecutor
    ) {
        this.repository = repository;
        this.catalogService = catalogService;
        this.settingsService = settingsService;
        this.aiService = aiService;
        this.notificationService = notificationService;
        this.asyncExecutor = asyncExecutor;
    }

    /**
     * Providers are every AiProviderEnum value with a stored API key, in enum order. When
     * `requested` is null, the first of them is picked, or OPENAI when none has a key.
     */
    public LabelSuggestionsStatusModel status(AiProviderEnum requested) {
        List<AiProviderEnum> providers = Arrays.stream(AiProviderEnum.values())
            .filter(settingsService::hasApiKey)
            .toList();
        AiProviderEnum provider = Optional.ofNullable(requested)
            .orElse(providers.isEmpty() ? AiProviderEnum.OPENAI : providers.getFirst());
        CatalogModel catalog = catalogService.read();
        LabelSuggestionsModel stored = repository.read();
        List<CatalogSongEntryModel> pending = pending(catalog, stored);
        return new LabelSuggestionsStatusModel(
            providers,
            provider,
            running.get(),
            failure,
            pending.size(),
            LabelSuggestionUtils.estimatedTokens(pending, context(catalog)),
            entries(catalog, stored)
        );
    }

    public void start(AiProviderEnum provider) {
        // The key is read before the flag is claimed, so an exception here can never leave
        // `running` stuck at true.
        String apiKey = settingsService.apiKey(provider);
        // compareAndSet lets exactly one caller move the flag from false to true; a call made
        // while a run is active gets LabelSuggestionsBusyException.
        if (!running.compareAndSet(false, true)) {
            throw new LabelSuggestionsBusyException();
        }

        failure = null;
        asyncExecutor.run(() -> {
            // `analyze` catches its own exceptions and stores the message in `failure`, so
            // checking `failure` here selects which notification is sent.
            int found = analyze(provider, apiKey);
            if (failure != null) {
                // El análisis corre en segundo plano: su resultado se avisa con una notificación
                notificationService.send("Las sugerencias de labels fallaron", failure, LINK);
            } else {
                notificationService.send("Las sugerencias de labels terminaron",
                    "%d sugerencias nuevas por revisar".formatted(found), LINK);
            }
        });
    }

    /**
     * Suggestions whose song id is no longer in the catalog are not applied but are still removed
     * from the store by `remove`. Each distinct name gets one `createLabel` call, and one
     * `updateSongs` call adds that label to all of its songs.
     */
    public synchronized void apply(ReviewLabelSuggestionsDto dto) {
        Set<String> known = catalogService.read().songs().stream()
            .map(CatalogSongEntryModel::id)
            .collect(Collectors.toSet());
        // Agrupa las canciones por nombre de label para crear cada label una sola vez
        Map<String, List<String>> songs = new LinkedHashMap<>();
        dto.suggestions().stream()
            .filter(suggestion -> known.contains(suggestion.songId()))
            .forEach(suggestion -> songs.computeIfAbsent(suggestion.name(), s -> new ArrayList<>())
                .add(suggestion.songId()));
        songs.forEach((name, ids) -> {
            CatalogLabelEntryModel label = catalogService.createLabel(new SaveCatalogLabelDto(name, null, null, null));
            catalogService.updateSongs(new UpdateCatalogSongsDto(ids, List.of(label.id()), List.of(), null, null));
        });
        remove(dto);
        LOGGER.info("<{}> sugerencias de labels aplicadas", dto.suggestions().size());
    }

    public synchronized void dismiss(ReviewLabelSuggestionsDto dto) {
        remove(dto);
    }

    /**
     * Matches stored suggestions by the pair (songId, name). Pairs listed in the request are
     * dropped and the rest are kept in order.
     */
    private void remove(ReviewLabelSuggestionsDto dto) {
        Set<LabelSuggestionKeyDto> reviewed = new HashSet<>(dto.suggestions());
        LabelSuggestionsModel stored = repository.read();
        // analyzed no cambia: las canciones revisadas siguen contando como analizadas
        repository.save(new LabelSuggestionsModel(
            stored.suggestions().stream()
                .filter(suggestion -> !reviewed.contains(new LabelSuggestionKeyDto(suggestion.songId(), suggestion.name())))
                .toList(),
            stored.analyzed()
        ));
    }

    /**
     * The pending list is computed once, before the first batch. Each batch makes one
     * `generateJson` call, is parsed against that batch and is saved at once, so an exception
     * stops the remaining batches while finished ones stay stored. `failure` then takes the
     * exception message, or the class's simple name when the message is null. The return value
     * counts only suggestions from completed batches.
     */
    private int analyze(AiProviderEnum provider, String apiKey) {
        LOGGER.info("Analizando los labels del catálogo con <{}>...", provider.id());
        long start = System.currentTimeMillis();
        int found = 0;
        try {
            CatalogModel catalog = catalogService.read();
            String context = context(catalog);
            for (List<CatalogSongEntryModel> batch : LabelSuggestionUtils.batches(pending(catalog, repository.read()))) {
                AiJsonResponseModel response = aiService.generateJson(provider, apiKey,
                    LabelSuggestionUtils.request(batch, context));
                List<LabelSuggestionModel> suggestions = LabelSuggestionUtils.suggestions(response.text(), batch);
                add(suggestions, batch);
                found += suggestions.size();
            }

            LOGGER.info("<{}> labels sugeridos {}", found, AppUtils.elapsedTime(start));
        } catch (Exception e) {
            LOGGER.error("No se pudieron analizar los labels del catálogo {}", AppUtils.elapsedTime(start), e);
            failure = Objects.requireNonNullElse(e.getMessage(), e.getClass().getSimpleName());
        } finally {
            running.set(false);
        }
        return found;
    }

    /**
     * Synchronized together with `apply` and `dismiss`, since each does a read-modify-write of the
     * whole store and would otherwise overwrite the others' changes. Every song in the batch is
     * marked analyzed even if no suggestion came back for it, so it is not sent again. The
     * LinkedHashSet drops repeated ids and keeps their order.
     */
    private synchronized void add(List<LabelSuggestionModel> suggestions, List<CatalogSongEntryModel> batch) {
        LabelSuggestionsModel stored = repository.read();
        List<LabelSuggestionModel> all = new ArrayList<>(stored.suggestions());
        Set<String> analyzed = new LinkedHashSet<>(stored.analyzed());
        all.addAll(suggestions);
        batch.forEach(song -> analyzed.add(song.id()));
        repository.save(new LabelSuggestionsModel(all, List.copyOf(analyzed)));
    }

    /**
     * A song is pending when it has no labels and its id is not in `analyzed`. Because `remove`
     * keeps `analyzed` unchanged, songs whose suggestions were reviewed never become pending
     * again.
     */
    private List<CatalogSongEntryModel> pending(CatalogModel catalog, LabelSuggestionsModel stored) {
        Set<String> analyzed = new HashSet<>(stored.analyzed());
        return catalog.songs().stream()
            .filter(song -> song.labels().isEmpty() && !analyzed.contains(song.id()))
            .toList();
    }

    private String context(CatalogModel catalog) {
        return LabelSuggestionUtils.context(catalog.songs(), catalog.labels());
    }

    /**
     * Lists only suggestions whose song still exists; if two songs share an id, the first one
     * wins. The boolean is true when the suggested name exactly equals an existing label name.
     * Entries are sorted by label name, then by confidence from high to low; for example, two
     * "rock" suggestions at 90 and 60 list 90 first.
     */
    private List<LabelSuggestionEntryModel> entries(CatalogModel catalog, LabelSuggestionsModel stored) {
        Map<String, CatalogSongEntryModel> songs = catalog.songs().stream()
            .collect(Collectors.toMap(CatalogSongEntryModel::id, Function.identity(), (first, model) -> first));
        Set<String> names = catalog.labels().stream()
            .map(CatalogLabelEntryModel::name)
            .collect(Collectors.toSet());
        return stored.suggestions().stream()
            .filter(suggestion -> songs.containsKey(suggestion.songId()))
            .map(suggestion -> new LabelSuggestionEntryModel(
                suggestion.songId(),
                songs.get(suggestion.songId()).title(),
                songs.get(suggestion.songId()).artist(),
                suggestion.name(),
                names.contains(suggestion.name()),
                suggestion.confidence()
            ))
            .sorted(Comparator.comparing(LabelSuggestionEntryModel::name)
                .thenComparing(Comparator.comparingInt(LabelSuggestionEntryModel::confidence).reversed()))
            .toList();
    }
}
