/*
 * Finds duplicate videos within genre playlists, and between those playlists and a local music
 * folder, by asking an AI provider and storing its answer per target. inputs() builds one input
 * per genre playlist plus a combined input placed first, and the local music target reuses that
 * combined input under its own id. start and startLocalMusic claim a target id in the running set
 * and hand analyze or analyzeLocalMusic to the async executor. That task either records a failure
 * message or saves an analysis, and then sends a notification. status rebuilds each target view
 * from the saved analysis and applies the stored exception pairs at read time, so adding or
 * removing an exception changes results without a new analysis.
 */
package com.talnonex.app.services;

import com.talnonex.app.repositories.DuplicatesRepository;
import com.talnonex.app.services.external.AiService;
import com.talnonex.domain.constants.DuplicatesConstants;
import com.talnonex.domain.dtos.AddDuplicateExceptionDto;
import com.talnonex.domain.enums.AiProviderEnum;
import com.talnonex.domain.enums.PlaylistKindEnum;
import com.talnonex.domain.models.AiJsonRequestModel;
import com.talnonex.domain.models.AiJsonResponseModel;
import com.talnonex.domain.models.DuplicateAnalysisModel;
import com.talnonex.domain.models.DuplicateEntryModel;
import com.talnonex.domain.models.DuplicateExceptionModel;
import com.talnonex.domain.models.DuplicateGroupModel;
import com.talnonex.domain.models.DuplicateInputModel;
import com.talnonex.domain.models.DuplicatePairModel;
import com.talnonex.domain.models.DuplicateResolvedGroupModel;
import com.talnonex.domain.models.DuplicateResultModel;
import com.talnonex.domain.models.DuplicateTargetModel;
import com.talnonex.domain.models.DuplicatesStatusModel;
import com.talnonex.domain.models.LocalDuplicateGroupModel;
import com.talnonex.domain.models.LocalDuplicatesPlanModel;
import com.talnonex.domain.models.LocalDuplicatesResultModel;
import com.talnonex.domain.models.LocalDuplicatesTargetModel;
import com.talnonex.domain.models.LocalSongModel;
import com.talnonex.domain.models.PlaylistItemModel;
import com.talnonex.domain.models.PlaylistModel;
import com.talnonex.infra.async.AsyncExecutor;
import com.talnonex.infra.exceptions.AiException;
import com.talnonex.infra.exceptions.DuplicatesBusyException;
import com.talnonex.infra.exceptions.LocalMusicUnavailableException;
import com.talnonex.infra.exceptions.NotFoundException;
import com.talnonex.utils.AppUtils;
import com.talnonex.utils.DuplicatesUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DuplicatesService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DuplicatesService.class);
    /**
     * Link attached to both the success and the failure notification.
     */
    private static final String LINK = "#ai/duplicates";

    private final DuplicatesRepository repository;
    private final PlaylistService playlistService;
    private final SettingsService settingsService;
    private final LocalMusicService localMusicService;
    private final AiService aiService;
    private final NotificationService notificationService;
    private final AsyncExecutor asyncExecutor;
    /**
     * Ids of targets whose analysis is in progress. add doubles as the busy check, and each
     * analysis removes its id in finally, whether it succeeds or fails.
     */
    private final Set<String> running = ConcurrentHashMap.newKeySet();
    /**
     * Last error message per target id. It is cleared only when that target is started again, so
     * it stays visible in the status until then.
     */
    private final Map<String, String> failures = new ConcurrentHashMap<>();

    public DuplicatesService(DuplicatesRepository repository, PlaylistService playlistService, SettingsService settingsService,
                             LocalMusicService localMusicService, AiService aiService, NotificationService notificationService,
                             AsyncExecutor asyncExecutor) {
        this.repository = repository;
        this.playlistService = playlistService;
        this.settingsService = settingsService;
        this.localMusicService = localMusicService;
        this.aiService = aiService;
        this.notificationService = notificationService;
        this.asyncExecutor = asyncExecutor;
    }

    /**
     * When no provider is requested, uses the first provider with an API key in enum order, or
     * OPENAI when none has a key.
     */
    public DuplicatesStatusModel status(AiProviderEnum requested) {
        List<AiProviderEnum> providers = configuredProviders();
        AiProviderEnum provider = Optional.ofNullable(requested).orElse(providers.isEmpty() ? AiProviderEnum.OPENAI : providers.getFirst());
        List<DuplicateInputModel> inputs = inputs();
        List<DuplicateTargetModel> targets = inputs.stream().map(input -> target(input, provider)).toList();
        // inputs() always adds the combined input first, so getFirst() finds an element even when
        // there are no genre playlists.
        return new DuplicatesStatusModel(providers, provider, targets, localMusicTarget(inputs.getFirst(), provider));
    }

    public List<DuplicateExceptionModel> exceptions() {
        Map<String, String> titles = new HashMap<>();
        // Titles are keyed by videoId from the combined input; putIfAbsent keeps the first title
        // seen when the same video sits in several playlists.
        inputs().getFirst().items().forEach(item -> titles.putIfAbsent(item.videoId(), item.title()));
        // A stored pair whose video is no longer in any genre playlist gets a null title.
        return repository.readExceptions().stream()
            .map(pair -> new DuplicateExceptionModel(pair.first(), exceptionTitle(titles, pair.first()), pair.second(),
                exceptionTitle(titles, pair.second())))
            .toList();
    }

    /**
     * synchronized together with removeException, so two concurrent edits cannot each read the
     * stored list and overwrite the other's save.
     */
    public synchronized void addException(AddDuplicateExceptionDto dto) {
        // LinkedHashSet keeps the stored order and skips pairs equal to ones already present, so
        // repeating an exception does not grow the list.
        LinkedHashSet<DuplicatePairModel> pairs = new LinkedHashSet<>(repository.readExceptions());
        // Adds each pair of distinct ids once, with the lower id by compareTo first. With ids a,
        // b, c and videoId null this adds (a,b), (a,c), (b,c); with videoId b it adds only (a,b)
        // and (b,c), the pairs that touch b. A repeated id never pairs with itself because
        // compareTo returns 0.
        for (String first : dto.videoIds()) {
            for (String second : dto.videoIds()) {
                if (first.compareTo(second) < 0 && (dto.videoId() == null || dto.videoId().equals(first) || dto.videoId().equals(second))) {
                    pairs.add(new DuplicatePairModel(first, second));
                }
            }
        }
        repository.saveExceptions(List.copyOf(pairs));
        // Logs the total number of stored pairs, not just the ones added.
        LOGGER.info("<{}> pares de videos no son duplicados", pairs.size());
    }

    public synchronized void removeException(String firstVideoId, String secondVideoId) {
        // Builds the pair with DuplicatesUtils.pair and keeps every stored pair not equal to it;
        // when none matches, the same list is saved back.
        DuplicatePairModel removed = DuplicatesUtils.pair(firstVideoId, secondVideoId);
        List<DuplicatePairModel> pairs = repository.readExceptions().stream().filter(pair -> !pair.equals(removed)).toList();
        repository.saveExceptions(pairs);
    }

    /**
     * True while any target is being analyzed, the local music target included.
     */
    public boolean running() {
        return !running.isEmpty();
    }

    public void start(String targetId, AiProviderEnum provider) {
        // Everything from reading playlists to claiming the target runs under the playlistService
        // monitor, which serializes starts with each other and with other code that locks that
        // object.
        synchronized (playlistService) {
            String apiKey = settingsService.apiKey(provider);
            // An unknown target id fails with NotFoundException before anything is claimed.
            DuplicateInputModel input = inputs().stream().filter(candidate -> candidate.id().equals(targetId)).findFirst()
                .orElseThrow(NotFoundException::new);
            // A second start for a target already in running fails with DuplicatesBusyException
            // instead of queuing another run.
            if (!running.add(input.id())) {
                throw new DuplicatesBusyException(input.title());
            }
            // Clears the previous failure so that the status and the end notification reflect only
            // this run.
            failures.remove(input.id());

            // The input and API key are captured here, so playlists are not reread during the
            // background run. notifyEnd runs after analyze has already removed the id from running
            // and recorded any failure.
            asyncExecutor.run(() -> {
                analyze(input, provider, apiKey);
                notifyEnd(input);
            });
        }
    }

    public void startLocalMusic(AiProviderEnum provider) {
        synchronized (playlistService) {
            String apiKey = settingsService.apiKey(provider);
            String folder = settingsService.read().localMusicFolder();
            // The folder checks run before the target is claimed, so an unset or missing folder
            // leaves running untouched.
            if (folder == null) throw new LocalMusicUnavailableException("no hay carpeta de música local configurada en los ajustes");
            if (!Files.isDirectory(Path.of(folder)))
                throw new LocalMusicUnavailableException("la carpeta de música local <%s> ya no existe".formatted(folder));

            // The local target scans the items of every genre playlist, taken from the combined
            // input.
            DuplicateInputModel input = localMusicInput(inputs().getFirst());
            if (!running.add(input.id())) {
                throw new DuplicatesBusyException(input.title());
            }
            failures.remove(input.id());

            asyncExecutor.run(() -> {
                analyzeLocalMusic(input, provider, apiKey);
                notifyEnd(input);
            });
        }
    }

    private void notifyEnd(DuplicateInputModel input) {
        // A failure recorded by this run takes precedence. Otherwise the count comes from the
        // just-saved analysis: merged groups before exception pairs are filtered out, or 0 when
        // nothing is saved.
        String failure = failures.get(input.id());
        if (failure != null) {
            notificationService.send("El análisis de duplicados falló", "%s: %s".formatted(input.title(), failure), LINK);
            return;
        }

        int groups = repository.readAnalysis(input.id()).map(analysis -> analysis.groups().size()).orElse(0);
        notificationService.send("El análisis de duplicados terminó", "%s: %d grupos".formatted(input.title(), groups), LINK);
    }

    private void analyzeLocalMusic(DuplicateInputModel input, AiProviderEnum provider, String apiKey) {
        LOGGER.info("Analizando los duplicados entre las playlists de género y la música local con <{}>...", provider.id());

        long start = System.currentTimeMillis();
        try {
            List<PlaylistItemModel> videos = DuplicatesUtils.candidates(input.items());
            List<LocalSongModel> songs = DuplicatesUtils.localCandidates(localMusicService.songs(true));
            // The plan holds groups matched without the model plus the videos and songs still left
            // for it. Only those leftovers go into the request, the fingerprint and the list hash.
            LocalDuplicatesPlanModel plan = DuplicatesUtils.localMusicPlan(videos, songs, input.items());
            AiJsonRequestModel request = DuplicatesUtils.localMusicRequest(plan.videos(), plan.songs());
            String fingerprint = DuplicatesUtils.fingerprint(provider, request);
            String listHash = DuplicatesUtils.listHash(request);

            LOGGER.info("<{}>: {} videos y {} canciones locales, {} grupos emparejados localmente, {} videos y {} canciones quedan para el modelo", input.title(),
                videos.size(), songs.size(), plan.groups().size(), plan.videos().size(), plan.songs().size());

            // With nothing left on one side the model is not called, and the locally matched
            // groups are saved with an empty answer and zero tokens. analyzedItems counts all
            // videos plus all songs, not just the leftovers.
            if (plan.videos().isEmpty() || plan.songs().isEmpty()) {
                save(input, provider, videos.size() + songs.size(), plan.groups(), null, fingerprint, listHash, false);
                return;
            }

            // A saved answer is reused only when the provider-and-request fingerprint matches, the
            // answer is non-empty and it still parses against the current leftovers; if any of
            // these fails, a new call is made.
            Optional<DuplicateAnalysisModel> saved = repository.readAnalysis(input.id())
                .filter(analysis -> fingerprint.equals(analysis.fingerprint()) && !analysis.answer().isEmpty());
            Optional<List<DuplicateGroupModel>> savedGroups = saved.flatMap(analysis ->
                DuplicatesUtils.localMusicGroups(analysis.answer(), plan.videos(), plan.songs(), input.items()));
            if (saved.isPresent() && savedGroups.isPresent()) {
                LOGGER.info("<{}> envía la misma petición que su análisis guardado, reutilizando su respuesta", input.title());
                // A reused answer is saved with zero tokens and reused set to true, since no
                // request was sent.
                save(input, provider, videos.size() + songs.size(), concat(plan.groups(), savedGroups.get()),
                    new AiJsonResponseModel(saved.get().answer(), saved.get().model(), 0, 0), fingerprint, listHash, true);
                return;
            }

            AiJsonResponseModel response = aiService.generateJson(provider, apiKey, request);
            // An answer that does not parse raises AiException, which the catch below turns into a
            // failure message. Nothing is saved in that case, so any earlier analysis stays in
            // place.
            List<DuplicateGroupModel> groups = DuplicatesUtils.localMusicGroups(response.text(), plan.videos(), plan.songs(), input.items())
                .orElseThrow(() -> {
                    LOGGER.warn("La respuesta de <{}> para <{}> no cumple el contrato de los duplicados: {}", provider.id(), input.title(), response.text());
                    return new AiException("La respuesta del modelo no es una lista válida de duplicados");
                });

            save(input, provider, videos.size() + songs.size(), concat(plan.groups(), groups), response, fingerprint, listHash, false);
            LOGGER.info("Duplicados de <{}> analizados {}", input.title(), AppUtils.elapsedTime(start));
        } catch (Exception e) {
            LOGGER.error("No se pudieron analizar los duplicados de <{}> {}", input.title(), AppUtils.elapsedTime(start), e);
            failures.put(input.id(), Objects.requireNonNullElse(e.getMessage(), e.getClass().getSimpleName()));
        } finally {
            running.remove(input.id());
        }
    }

    /**
     * Same flow as analyzeLocalMusic, applied to one playlist input. Groups of entries that share
     * a video are found without the model, and only the candidates are sent to it.
     */
    private void analyze(DuplicateInputModel input, AiProviderEnum provider, String apiKey) {
        LOGGER.info("Analizando los duplicados de <{}> con <{}>...", input.title(), provider.id());

        long start = System.currentTimeMillis();
        try {
            List<DuplicateGroupModel> sameVideo = DuplicatesUtils.sameVideoGroups(input.items());
            List<PlaylistItemModel> candidates = DuplicatesUtils.candidates(input.items());
            AiJsonRequestModel request = DuplicatesUtils.request(input.title(), candidates);
            String fingerprint = DuplicatesUtils.fingerprint(provider, request);
            String listHash = DuplicatesUtils.listHash(request);

            LOGGER.info("<{}>: {} entradas, {} grupos del mismo video, {} candidatos", input.title(),
                input.items().size(), sameVideo.size(), candidates.size());

            // Fewer than two candidates cannot form a pair, so only the sameVideo groups are saved
            // and the model is not called.
            if (candidates.size() < 2) {
                save(input, provider, candidates.size(), sameVideo, null, fingerprint, listHash, false);
                return;
            }

            Optional<DuplicateAnalysisModel> saved = repository.readAnalysis(input.id())
                .filter(analysis -> fingerprint.equals(analysis.fingerprint()) && !analysis.answer().isEmpty());
            Optional<List<DuplicateGroupModel>> savedGroups = saved.flatMap(analysis ->
                DuplicatesUtils.modelGroups(analysis.answer(), candidates, input.items()));
            if (saved.isPresent() && savedGroups.isPresent()) {
                LOGGER.info("<{}> envía la misma petición que su análisis guardado, reutilizando su respuesta", input.title());
                // The saved answer is parsed again against the current candidates, so its groups
                // use today's item ids.
                save(input, provider, candidates.size(), concat(sameVideo, savedGroups.get()),
                    new AiJsonResponseModel(saved.get().answer(), saved.get().model(), 0, 0), fingerprint, listHash, true);
                return;
            }

            AiJsonResponseModel response = aiService.generateJson(provider, apiKey, request);
            List<DuplicateGroupModel> modelGroups = DuplicatesUtils.modelGroups(response.text(), candidates, input.items())
                .orElseThrow(() -> {
                    LOGGER.warn("La respuesta de <{}> para <{}> no cumple el contrato de los duplicados: {}", provider.id(), input.title(), response.text());
                    return new AiException("La respuesta del modelo no es una lista válida de duplicados");
                });

            // sameVideo groups go first, and save merges both lists.
            save(input, provider, candidates.size(), concat(sameVideo, modelGroups), response, fingerprint, listHash, false);
            LOGGER.info("Duplicados de <{}> analizados {}", input.title(), AppUtils.elapsedTime(start));
        } catch (Exception e) {
            LOGGER.error("No se pudieron analizar los duplicados de <{}> {}", input.title(), AppUtils.elapsedTime(start), e);
            failures.put(input.id(), Objects.requireNonNullElse(e.getMessage(), e.getClass().getSimpleName()));
        } finally {
            running.remove(input.id());
        }
    }

    /**
     * A null response means no model call was made: the model name and answer are stored as empty
     * strings and the tokens as 0. That empty answer is why the reuse checks require a non-empty
     * answer. The count logged is taken after DuplicatesUtils.merge.
     */
    private void save(DuplicateInputModel input, AiProviderEnum provider, int analyzedItems, List<DuplicateGroupModel> groups,
                      AiJsonResponseModel response, String fingerprint, String listHash, boolean reused) {
        List<DuplicateGroupModel> merged = DuplicatesUtils.merge(groups);
        repository.saveAnalysis(new DuplicateAnalysisModel(input.id(), provider, response != null ? response.model() : "",
            System.currentTimeMillis(), analyzedItems, response != null ? response.inputTokens() : 0,
            response != null ? response.outputTokens() : 0, fingerprint, listHash,
            response != null ? response.text() : "", reused, merged));
        LOGGER.info("<{}> tiene {} grupos de duplicados", input.title(), merged.size());
    }

    /**
     * Builds the same request that analyze would send, so reusable and the token estimate describe
     * the next run. reusable checks only the fingerprint and a non-empty answer, not whether the
     * answer still parses, so analyze may still call the model.
     */
    private DuplicateTargetModel target(DuplicateInputModel input, AiProviderEnum provider) {
        List<PlaylistItemModel> candidates = DuplicatesUtils.candidates(input.items());
        AiJsonRequestModel request = DuplicatesUtils.request(input.title(), candidates);
        Optional<DuplicateAnalysisModel> saved = repository.readAnalysis(input.id());
        boolean reusable = saved.filter(analysis -> DuplicatesUtils.fingerprint(provider, request).equals(analysis.fingerprint())
            && !analysis.answer().isEmpty()).isPresent();
        // The estimate is 0 below two candidates, which matches the case where analyze skips the
        // model.
        long estimatedTokens = candidates.size() < 2 ? 0 : DuplicatesUtils.estimateTokens(request);

        // result stays null when this target has no saved analysis.
        DuplicateResultModel result = saved.map(analysis -> result(analysis, input, DuplicatesUtils.listHash(request))).orElse(null);
        return new DuplicateTargetModel(input.id(), input.title(), input.playlists(), input.items().size(), candidates.size(),
            estimatedTokens, reusable, running.contains(input.id()), failures.get(input.id()), result);
    }

    private DuplicateResultModel result(DuplicateAnalysisModel analysis, DuplicateInputModel input, String listHash) {
        // byId holds the current items. Stored ids of items that have since been removed find
        // nothing and are dropped by the nonNull filter.
        Map<String, PlaylistItemModel> byId = new HashMap<>();
        for (PlaylistItemModel item : input.items()) {
            byId.put(item.id(), item);
        }
        Set<DuplicatePairModel> exceptions = Set.copyOf(repository.readExceptions());
        List<DuplicateResolvedGroupModel> groups = analysis.groups().stream()
            .map(group -> new DuplicateResolvedGroupModel(group.kind(), group.confidence(), group.explanation(), group.sources(),
                DuplicatesUtils.withoutExceptions(group.itemIds().stream().map(byId::get).filter(Objects::nonNull).toList(), exceptions).stream()
                    .map(item -> new DuplicateEntryModel(input.playlistOfItem().get(item.id()).id(),
                        input.playlistOfItem().get(item.id()).title(), item))
                    .sorted(Comparator.comparing(DuplicateEntryModel::playlistTitle).thenComparing(entry -> entry.item().position()))
                    .toList()))
            .filter(group -> group.entries().size() > 1)
            .toList();
        return new DuplicateResultModel(analysis.provider(), analysis.model(), analysis.analyzedAt(), analysis.analyzedItems(),
            analysis.inputTokens(), analysis.outputTokens(), analysis.reused(), !listHash.equals(analysis.listHash()), groups);
    }

    private LocalDuplicatesTargetModel localMusicTarget(DuplicateInputModel all, AiProviderEnum provider) {
        DuplicateInputModel input = localMusicInput(all);
        List<PlaylistItemModel> videos = DuplicatesUtils.candidates(input.items());
        List<LocalSongModel> songs = DuplicatesUtils.localCandidates(localMusicService.songs(false));
        LocalDuplicatesPlanModel plan = DuplicatesUtils.localMusicPlan(videos, songs, input.items());
        AiJsonRequestModel request = DuplicatesUtils.localMusicRequest(plan.videos(), plan.songs());
        Optional<DuplicateAnalysisModel> saved = repository.readAnalysis(input.id());
        // Counts songs whose read() is false; reusable below also requires this count to be 0.
        int unread = (int) songs.stream().filter(song -> !song.read()).count();

        boolean reusable = unread == 0 && saved.filter(analysis -> DuplicatesUtils.fingerprint(provider, request).equals(analysis.fingerprint())
            && !analysis.answer().isEmpty()).isPresent();
        // The estimate is 0 when either leftover side is empty, which is the case where
        // analyzeLocalMusic skips the model.
        long estimatedTokens = plan.videos().isEmpty() || plan.songs().isEmpty() ? 0 : DuplicatesUtils.estimateTokens(request);

        LocalDuplicatesResultModel result = saved.map(analysis -> localMusicResult(analysis, input, songs, DuplicatesUtils.listHash(request))).orElse(null);
        return new LocalDuplicatesTargetModel(input.id(), input.title(), input.playlists(), settingsService.read().localMusicFolder(),
            videos.size(), songs.size(), unread, estimatedTokens, reusable, running.contains(input.id()), failures.get(input.id()), result);
    }

    private LocalDuplicatesResultModel localMusicResult(DuplicateAnalysisModel analysis, DuplicateInputModel input,
                                                        List<LocalSongModel> songs, String listHash) {
        Map<String, PlaylistItemModel> byId = new HashMap<>();
        for (PlaylistItemModel item : input.items()) {
            byId.put(item.id(), item);
        }
        Map<String, LocalSongModel> bySongId = new HashMap<>();
        for (LocalSongModel song : songs) {
            // Songs are keyed by DuplicatesUtils.localSongId of their path, the same id the
            // exception key below uses for songs.
            bySongId.put(DuplicatesUtils.localSongId(song.path()), song);
        }
        Set<DuplicatePairModel> exceptions = Set.copyOf(repository.readExceptions());

        // Key used to match group members against the stored exception pairs
        Function<Record, String> key = member -> switch (member) {
            case PlaylistItemModel item -> item.videoId();
            case LocalSongModel song -> DuplicatesUtils.localSongId(song.path());
            default -> null;
        };
        List<LocalDuplicateGroupModel> groups = new ArrayList<>();
        for (DuplicateGroupModel group : analysis.groups()) {
            // Ids are tried as playlist items first and then as songs. Ids that match neither a
            // current item nor a current song are dropped.
            List<Record> members = group.itemIds().stream().map(id -> byId.containsKey(id) ? byId.get(id) : bySongId.get(id))
                .filter(Objects::nonNull)
                .toList();
            List<Record> kept = DuplicatesUtils.withoutExceptions(members, key, exceptions);
            List<DuplicateEntryModel> entries = kept.stream().filter(PlaylistItemModel.class::isInstance).map(PlaylistItemModel.class::cast)
                .map(item -> new DuplicateEntryModel(input.playlistOfItem().get(item.id()).id(),
                    input.playlistOfItem().get(item.id()).title(), item))
                .sorted(Comparator.comparing(DuplicateEntryModel::playlistTitle).thenComparing(entry -> entry.item().position()))
                .toList();
            List<LocalSongModel> local = kept.stream().filter(LocalSongModel.class::isInstance).map(LocalSongModel.class::cast).toList();
            // A group is shown only when at least one video and one local song remain; a group of
            // only videos or only songs is hidden.
            if (!entries.isEmpty() && !local.isEmpty()) {
                groups.add(new LocalDuplicateGroupModel(group.kind(), group.confidence(), group.explanation(), group.sources(), entries, local));
            }
        }
        return new LocalDuplicatesResultModel(analysis.provider(), analysis.model(), analysis.analyzedAt(), analysis.analyzedItems(),
            analysis.inputTokens(), analysis.outputTokens(), analysis.reused(), !listHash.equals(analysis.listHash()), groups);
    }

    private DuplicateInputModel localMusicInput(DuplicateInputModel all) {
        // A separate id keeps the local analysis, its running state and its failure apart from the
        // combined playlist target, even though both use the same items.
        return new DuplicateInputModel(DuplicatesConstants.LOCAL_MUSIC_ID, DuplicatesConstants.LOCAL_MUSIC_TITLE, all.playlists(), all.items(), all.playlistOfItem());
    }

    private String exceptionTitle(Map<String, String> titles, String id) {
        // For song ids, shows the text after the prefix; other ids are looked up as video titles.
        return id.startsWith(DuplicatesConstants.LOCAL_SONG_PREFIX) ? id.substring(DuplicatesConstants.LOCAL_SONG_PREFIX.length()) : titles.get(id);
    }

    private List<DuplicateInputModel> inputs() {
        // Only GENRE playlists are read, and each playlist's items come from a separate read call.
        List<PlaylistModel> genres = playlistService.list().stream().filter(playlist -> playlist.kind() == PlaylistKindEnum.GENRE).toList();
        List<DuplicateInputModel> inputs = new ArrayList<>();
        List<PlaylistItemModel> all = new ArrayList<>();
        Map<String, PlaylistModel> allPlaylists = new HashMap<>();
        for (PlaylistModel playlist : genres) {
            List<PlaylistItemModel> items = playlistService.read(playlist.id()).items();
            Map<String, PlaylistModel> playlistOfItem = new HashMap<>();
            for (PlaylistItemModel item : items) {
                // Keyed by item id, the id that stored analysis groups refer to.
                playlistOfItem.put(item.id(), playlist);
            }
            inputs.add(new DuplicateInputModel(playlist.id(), playlist.title(), List.of(playlist.title()), items, playlistOfItem));
            all.addAll(items);
            allPlaylists.putAll(playlistOfItem);
        }
        // The combined input with every genre item is put first; status, exceptions and
        // startLocalMusic rely on getFirst() returning it.
        inputs.addFirst(new DuplicateInputModel(DuplicatesConstants.ALL_PLAYLISTS_ID, DuplicatesConstants.ALL_PLAYLISTS_TITLE,
            genres.stream().map(PlaylistModel::title).toList(), all, allPlaylists));
        return inputs;
    }

    private List<AiProviderEnum> configuredProviders() {
        // Providers that have an API key configured, in enum declaration order.
        return Arrays.stream(AiProviderEnum.values()).filter(settingsService::hasApiKey).toList();
    }

    private List<DuplicateGroupModel> concat(List<DuplicateGroupModel> first, List<DuplicateGroupModel> second) {
        // Copies into a new list so that neither argument is modified.
        List<DuplicateGroupModel> groups = new ArrayList<>(first);
        groups.addAll(second);
        return groups;
    }
}
