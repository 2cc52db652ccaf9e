package com.talnonex.app.services.external;

import com.talnonex.domain.dtos.GitHubAssetDto;
import com.talnonex.domain.dtos.GitHubReleaseDto;
import com.talnonex.domain.enums.MediaToolEnum;
import com.talnonex.domain.models.MediaToolReleaseModel;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.NetworkException;
import com.talnonex.utils.AppUtils;
import com.talnonex.utils.HttpUtils;
import com.talnonex.utils.JsonUtils;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cliente de la API de GitHub, sin autenticación, para consultar releases públicas.
 */
public class GitHubService {

    private static final Logger LOGGER = LoggerFactory.getLogger(GitHubService.class);
    /**
     * The latest endpoint returns only the newest published release, skipping drafts and
     * prereleases.
     */
    private static final String LATEST_RELEASE_URL = "https://api.github.com/repos/%s/releases/latest";
    /**
     * GitHub publishes an asset digest as this prefix followed by the hex value. Only the hex
     * value is kept.
     */
    private static final String SHA256_PREFIX = "sha256:";

    /**
     * Consulta la última release de una herramienta y el archivo que le corresponde, con el
     * digest que publica la misma API.
     *
     * @param tool la herramienta a consultar.
     * @return la release y el archivo con su digest.
     * @throws NetworkException si no se puede contactar GitHub.
     * @throws BusinessException si GitHub rechaza la consulta o la release no trae el archivo o su digest.
     */
    public MediaToolReleaseModel getLatestRelease(MediaToolEnum tool) {
        LOGGER.info("Obteniendo de GitHub la última release de <{}>...", tool.repository());
        var startTime = System.currentTimeMillis();

        var request = new Request.Builder()
            .url(LATEST_RELEASE_URL.formatted(tool.repository()))
            .header("Accept", "application/vnd.github+json")
            .get()
            .build();
        // Calls are anonymous, so GitHub's unauthenticated rate limit applies. A rejection
        // surfaces as BusinessException with GitHub's body.
        try (var response = HttpUtils.client().newCall(request).execute()) {
            // Read before the status check so the error message can include GitHub's text.
            var body = response.body().string();
            if (response.code() != 200)
                throw new BusinessException("La última release de <%s> falló con HTTP %d (%s)".formatted(tool.repository(), response.code(), body));
            var release = toRelease(tool, JsonUtils.decode(body, GitHubReleaseDto.class));
            LOGGER.info("La última release de <{}> es <{}> {}", tool.repository(), release.release(), AppUtils.elapsedTime(startTime));
            return release;
        } catch (IOException exception) {
            LOGGER.error("No se pudo obtener la última release de <{}> {}", tool.repository(), AppUtils.elapsedTime(startTime), exception);
            throw new NetworkException("No se pudo obtener la última release de %s".formatted(tool.repository()), exception);
        }
    }

    /**
     * Convierte la respuesta de GitHub en la release con el archivo a descargar y su digest SHA-256.
     *
     * @param tool la herramienta a consultar.
     * @param dto la release que se quiere consultar.
     * @return la release y el archivo con su digest.
     */
    private MediaToolReleaseModel toRelease(MediaToolEnum tool, GitHubReleaseDto dto) {
        // The expected file name comes from the tag. It must match exactly, and the first match is
        // used.
        var assetName = tool.asset(dto.tagName());
        var asset = dto.assets().stream()
            .filter(candidate -> candidate.name().equals(assetName))
            .findFirst()
            .orElseThrow(() -> new BusinessException("La release <%s> de <%s> no publica <%s>".formatted(dto.tagName(), tool.repository(), assetName)));
        // Sin digest SHA-256 no hay verificación, y sin verificación no se instala nada.
        if (asset.digest() == null || !asset.digest().startsWith(SHA256_PREFIX))
            throw new BusinessException("GitHub no publicó ningún digest SHA-256 para <%s>".formatted(assetName));
        // The algorithm name travels with the stripped hex, so "sha256:ab12…" becomes "SHA-256"
        // and "ab12…".
        return new MediaToolReleaseModel(
            dto.tagName(),
            assetName,
            asset.browserDownloadUrl(),
            "SHA-256",
            asset.digest().substring(SHA256_PREFIX.length())
        );
    }

}
