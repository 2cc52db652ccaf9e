package com.talnonex.app.services;

import com.talnonex.app.services.external.AiService;
import com.talnonex.domain.dtos.DraftSmartListDto;
import com.talnonex.domain.enums.AiProviderEnum;
import com.talnonex.domain.models.SmartListDraftModel;
import com.talnonex.domain.models.SmartListDraftStatusModel;
import com.talnonex.infra.async.AsyncExecutor;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.SmartListDraftBusyException;
import com.talnonex.utils.AppUtils;
import com.talnonex.utils.SmartListDraftUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Escribe el borrador de una lista inteligente con una IA en segundo plano.
 *
 * <p>[start] solo arranca la escritura y vuelve enseguida; el estado y el resultado se
 * consultan después con [status].
 */
public class SmartListDraftService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SmartListDraftService.class);

    /**
     * Catálogo que se le da como contexto a la IA.
     */
    private final CatalogService catalogService;

    /**
     * Playlists de YouTube, para nombrar sus carpetas.
     */
    private final PlaylistService playlistService;

    private final SettingsService settingsService;

    private final AiService aiService;

    private final AsyncExecutor asyncExecutor;

    /**
     * Si hay una escritura en curso: solo una al mismo tiempo.
     */
    private final AtomicBoolean running = new AtomicBoolean();

    /**
     * Lo que falló en la última escritura.
     */
    private volatile String failure;

    /**
     * Lo último que se escribió.
     */
    private volatile SmartListDraftModel draft;

    public SmartListDraftService(
            CatalogService catalogService,
            PlaylistService playlistService,
            SettingsService settingsService,
            AiService aiService,
            AsyncExecutor asyncExecutor
    ) {
        this.catalogService = catalogService;
        this.playlistService = playlistService;
        this.settingsService = settingsService;
        this.aiService = aiService;
        this.asyncExecutor = asyncExecutor;
    }

    /**
     * Estado del redactor y lo último escrito.
     * @param provider Proveedor pedido, o null para el primero con key guardada
     * @return Estado de la escritura
     */
    public SmartListDraftStatusModel status(AiProviderEnum provider) {
        var providers = Arrays.stream(AiProviderEnum.values())
                .filter(this.settingsService::hasApiKey)
                .toList();

        // An explicitly requested provider wins even without a saved key. With no keys at all,
        // OPENAI is reported.
        var selected = Optional.ofNullable(provider)
                .orElse(providers.isEmpty() ? AiProviderEnum.OPENAI : providers.getFirst());

        // The fields are read one by one, not under a lock, so a write that finishes mid-read can
        // mix states.
        return new SmartListDraftStatusModel(providers, selected, this.running.get(), this.failure, this.draft);
    }

    /**
     * Arranca la escritura del borrador con la IA elegida y vuelve enseguida.
     *
     * <p>La falta de key o una escritura ya en curso se rechazan antes de arrancar.
     * @param provider Proveedor elegido en los Ajustes
     * @param dto      Petición del usuario
     */
    public void start(AiProviderEnum provider, DraftSmartListDto dto) {
        // Sin key guardada se lanza antes de arrancar
        var apiKey = this.settingsService.apiKey(provider);

        // A second start while one is running throws SmartListDraftBusyException. Since the key
        // was read first, a missing key never leaves the flag set.
        if (!this.running.compareAndSet(false, true)) {
            throw new SmartListDraftBusyException();
        }

        // The previous result and error are cleared before the task starts, so status never shows
        // a stale draft next to running=true.
        this.failure = null;
        this.draft = null;

        this.asyncExecutor.run(() -> this.write(provider, apiKey, dto));
    }

    /**
     * Escribe el borrador y guarda el resultado o el fallo.
     * @param provider Proveedor elegido en los Ajustes
     * @param apiKey   Key de ese proveedor, leída al arrancar
     * @param dto      Petición del usuario
     */
    private void write(AiProviderEnum provider, String apiKey, DraftSmartListDto dto) {
        LOGGER.info("Escribiendo una lista inteligente con <{}>...", provider.id());

        var start = System.currentTimeMillis();

        try {
            var catalog = this.catalogService.read();
            var context = SmartListDraftUtils.context(catalog, this.folderNames());

            var content = this.aiService.generateJson(
                    provider,
                    apiKey,
                    SmartListDraftUtils.request(dto, context, catalog.labels())
            );

            // The draft is stored only on success. On failure, draft stays null and failure holds
            // the message.
            var draft = SmartListDraftUtils.draft(dto.prompt(), content, catalog.labels());

            this.draft = draft;
            LOGGER.info("Lista inteligente <{}> escrita con <{}> tokens {}", draft.name(), draft.inputTokens() + draft.outputTokens(), AppUtils.elapsedTime(start));
        }
        catch (Exception exception) {
            LOGGER.error("No se pudo escribir la lista inteligente {}", AppUtils.elapsedTime(start), exception);
            // When an exception has no message, its simple class name is used so that failure is
            // never null after an error.
            this.failure = Objects.requireNonNullElse(exception.getMessage(), exception.getClass().getSimpleName());
        }
        finally {
            // The flag is released whatever the outcome, so a new start is possible.
            this.running.set(false);
        }
    }

    /**
     * Cómo se llama cada carpeta que apunta a una playlist de YouTube.
     * @return Carpeta, nombre de su playlist
     */
    private Map<String, String> folderNames() {
        var names = new HashMap<String, String>();

        // Si no se pudieron leer las playlists, se sigue sin estos nombres
        try {
            // list() may call YouTube when the catalog cache is empty. Only a BusinessException
            // from it is swallowed.
            for (var playlist : this.playlistService.list()) {
                // The key is "youtube/<playlist id>". For example, a playlist with id "abc" gives
                // "youtube/abc".
                names.put(
                        "youtube/%s".formatted(playlist.id()),
                        "YouTube playlist %s".formatted(playlist.title())
                );
            }
        }
        catch (BusinessException exception) {
            LOGGER.warn("No se pudieron leer los nombres de las playlists para la lista inteligente", exception);
        }

        return names;
    }

}
