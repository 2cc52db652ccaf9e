/*
 * Fetches self-update data from the URLs in R2Config, using the shared client from HttpUtils.
 * getLatestUpdate reads a JSON document and keeps only its version and sha. downloadLatestUpdate
 * streams a file to a local path. Both methods log elapsed time from the moment they start.
 * Failures on the HTTP side become BusinessException, while IOExceptions are logged and wrapped in
 * NetworkException. The class keeps no state besides its configuration.
 */
package com.talnonex.app.services.external;

import com.talnonex.domain.dtos.LatestUpdateDto;
import com.talnonex.domain.models.LatestUpdateModel;
import com.talnonex.infra.configurations.R2Config;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.NetworkException;
import com.talnonex.utils.AppUtils;
import com.talnonex.utils.HttpUtils;
import com.talnonex.utils.JsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class R2Service {

    private static final Logger LOGGER = LoggerFactory.getLogger(R2Service.class);

    private final R2Config config;

    public R2Service(final R2Config config) {
        this.config = config;
    }

    public LatestUpdateModel getLatestUpdate() {
        LOGGER.info("Obteniendo de Cloudflare R2 los datos de la última actualización...");
        final long startTime = System.currentTimeMillis();

        final var request = new Request.Builder()
                .url(this.config.latestJsonUrl())
                .get()
                .build();

        // The response is closed by try-with-resources after checkResponse has consumed its body.
        try (var response = HttpUtils.client().newCall(request).execute()) {
            final var latestUpdate = this.checkResponse(response);
            LOGGER.info("Datos de la última actualización descargados {}", AppUtils.elapsedTime(startTime));
            return latestUpdate;
        }
        catch (final IOException e) {
            LOGGER.error("No se pudieron obtener los datos de la última actualización {}", AppUtils.elapsedTime(startTime), e);
            throw new NetworkException("No se pudieron obtener los datos de la última actualización", e);
        }
    }

    public void downloadLatestUpdate(final Path target) {
        LOGGER.info("Descargando de Cloudflare R2 el archivo de la última actualización en <{}>...", target);
        final long startTime = System.currentTimeMillis();

        final var request = new Request.Builder()
                .url(this.config.latestJarUrl())
                .get()
                .build();

        try (var response = HttpUtils.client().newCall(request).execute()) {

            // Checked before opening the target, so a failed download leaves an existing file
            // untouched.
            if (!response.isSuccessful())
                throw new BusinessException("La descarga de la última actualización falló con HTTP %d".formatted(response.code()));

            try (InputStream input = response.body().byteStream()) {
                // Without REPLACE_EXISTING, Files.copy would throw if target already existed.
                Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
            }

            LOGGER.info("Archivo de la última actualización descargado {}", AppUtils.elapsedTime(startTime));
        }
        catch (final IOException e) {
            LOGGER.error("No se pudo descargar el archivo de la última actualización {}", AppUtils.elapsedTime(startTime), e);
            throw new NetworkException("No se pudo descargar el archivo de la última actualización", e);
        }
    }

    private LatestUpdateModel checkResponse(final Response response) throws IOException {
        // The body is read before the status check so it can be quoted in the error message.
        final String body = response.body().string();

        // Only exactly 200 is accepted; any other code, including another 2xx such as 204, is
        // rejected.
        if (response.code() != 200)
            throw new BusinessException("Los datos de la última actualización fallaron con HTTP %d (%s)".formatted(response.code(), body));

        final LatestUpdateDto dto = JsonUtils.decode(body, LatestUpdateDto.class);
        // Only version and sha are carried over from the DTO.
        return new LatestUpdateModel(
                dto.version(),
                dto.sha()
        );
    }

}
