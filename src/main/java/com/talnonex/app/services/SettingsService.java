package com.talnonex.app.services;

import com.talnonex.app.repositories.SettingsRepository;
import com.talnonex.app.services.external.AiService;
import com.talnonex.domain.dtos.UpdateSettingsDto;
import com.talnonex.domain.enums.AiProviderEnum;
import com.talnonex.domain.models.SettingsModel;
import com.talnonex.domain.models.SystemInfoModel;
import com.talnonex.infra.async.AsyncExecutor;
import com.talnonex.infra.exceptions.AiUnavailableException;
import com.talnonex.utils.SystemInfoUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ajustes del usuario y diagnóstico del sistema.
 */
public class SettingsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsService.class);

    private final SettingsRepository repository;

    private final AiService aiService;

    private final CloudService cloudService;

    private final AsyncExecutor asyncExecutor;

    public SettingsService(
            SettingsRepository repository,
            AiService aiService,
            CloudService cloudService,
            AsyncExecutor asyncExecutor
    ) {
        this.repository = repository;
        this.aiService = aiService;
        this.cloudService = cloudService;
        this.asyncExecutor = asyncExecutor;
    }

    /**
     * Ajustes del usuario.
     * @return Ajustes guardados
     */
    public SettingsModel read() {
        return new SettingsModel(
                this.repository.getAnthropicApiKey(),
                this.repository.getOpenAiApiKey(),
                this.repository.getMusicFolder(),
                this.repository.getVideoFolder(),
                this.repository.getLocalMusicFolder()
        );
    }

    /**
     * Guarda los ajustes del usuario y pide una sincronización.
     * @param dto Valores a guardar
     * @return Ajustes guardados
     */
    public SettingsModel save(UpdateSettingsDto dto) {
        // Each value is stored as given, with no validation or blank check here.
        this.repository.saveAnthropicApiKey(dto.anthropicApiKey());
        this.repository.saveOpenAiApiKey(dto.openAiApiKey());
        this.repository.saveMusicFolder(dto.musicFolder());
        this.repository.saveVideoFolder(dto.videoFolder());
        this.repository.saveLocalMusicFolder(dto.localMusicFolder());

        // The sync is requested only after all five values are stored, so it sees the full new
        // set.
        this.cloudService.requestSync();

        LOGGER.info("Ajustes guardados");

        // The result is re-read from the repository, so it reflects what was actually stored.
        return this.read();
    }

    /**
     * Indica si el usuario guardó una API key para un proveedor.
     * @param provider Proveedor de IA
     * @return Si hay una key guardada
     */
    public boolean hasApiKey(AiProviderEnum provider) {
        // Every provider other than ANTHROPIC reads the OpenAI key.
        var apiKey = provider == AiProviderEnum.ANTHROPIC
                ? this.repository.getAnthropicApiKey()
                : this.repository.getOpenAiApiKey();

        // A blank key counts as missing.
        return apiKey != null && !apiKey.isBlank();
    }

    /**
     * API key guardada por el usuario para un proveedor.
     * @param provider Proveedor de IA
     * @return API key guardada
     */
    public String apiKey(AiProviderEnum provider) {
        // A missing or blank key throws here, naming the provider by its label.
        if (!this.hasApiKey(provider)) {
            throw new AiUnavailableException("no hay ninguna API key de %s guardada en los ajustes".formatted(provider.label()));
        }

        // The repository is read again after the check.
        return provider == AiProviderEnum.ANTHROPIC
                ? this.repository.getAnthropicApiKey()
                : this.repository.getOpenAiApiKey();
    }

    /**
     * Comprueba que la API key guardada para ese proveedor funciona.
     * @param provider Proveedor de IA
     */
    public void testApiKey(AiProviderEnum provider) {
        this.aiService.testConnection(provider, this.apiKey(provider));
    }

    /**
     * Información del sistema del equipo.
     * @return Datos de hardware y sistema operativo del equipo
     */
    public SystemInfoModel systemInfo() {
        return SystemInfoUtils.read();
    }

    /**
     * Escribe en el registro la información del sistema, en segundo plano y sin esperar el
     * resultado.
     */
    public void logSystemInfo() {
        // The system info is gathered inside the task, so the caller does not wait for the
        // hardware read either.
        this.asyncExecutor.run(() -> LOGGER.info(
                "Información del sistema:{}{}",
                System.lineSeparator(),
                SystemInfoUtils.text(SystemInfoUtils.read())
        ));
    }

    /**
     * Borra los datos de caché que tiene la aplicación.
     */
    public void clearCache() {
        this.repository.clearCache();
        LOGGER.info("Caché vaciada: store en memoria y playlists en caché borrados");
    }

}
