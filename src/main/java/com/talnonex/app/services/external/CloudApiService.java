package com.talnonex.app.services.external;

import com.talnonex.domain.dtos.CloudLinkedDeviceDto;
import com.talnonex.domain.dtos.CloudPulledRecordsDto;
import com.talnonex.domain.dtos.CloudPushRecordDto;
import com.talnonex.domain.dtos.CloudResponseDto;
import com.talnonex.infra.configurations.CloudConfig;
import com.talnonex.infra.exceptions.CloudAccessDeniedException;
import com.talnonex.infra.exceptions.CloudException;
import com.talnonex.infra.exceptions.ExternalResponseException;
import com.talnonex.infra.exceptions.NetworkException;
import com.talnonex.utils.HttpUtils;
import com.talnonex.utils.JsonUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import tools.jackson.core.JacksonException;

/**
 * Cliente HTTP de la API de la nube. Todo error se mapea a una excepción propia.
 */
public class CloudApiService {

    /** Tipo del cuerpo de las peticiones, que viaja como JSON. */
    private static final MediaType JSON = MediaType.get("application/json");
    /** Código de error con el que la nube niega el acceso. */
    private static final int ACCESS_DENIED = 1201;
    /** Tamaño de página del pull. */
    private static final int PAGE_SIZE = 500;

    /** Sin redirecciones, para que el token no viaje a otro host. */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
        .connectionSpecs(List.of(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
        .followRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build();

    /**
     * Parsed once. An invalid configured URL makes HttpUrl.get throw in the constructor, not on
     * first use.
     */
    private final HttpUrl url;

    /**
     * @param config la configuración de la nube.
     */
    public CloudApiService(CloudConfig config) {
        this.url = HttpUrl.get(config.url());
    }

    /**
     * @return la URL de la nube.
     */
    public String url() {
        return this.url.toString();
    }

    /**
     * Registra el equipo en la nube.
     *
     * @param ownerToken el token del dueño.
     * @param name el nombre del equipo.
     * @return el registro con su token.
     */
    public CloudLinkedDeviceDto link(String ownerToken, String name) {
        var body = RequestBody.create(JsonUtils.encode(Map.of(
            "name", name,
            "platform", "windows"
        )), JSON);
        var request = request(ownerToken, path("v1/devices"))
            .post(body)
            .build();
        return call(request, CloudLinkedDeviceDto.class);
    }

    /**
     * Revoca el token de un equipo ligado.
     *
     * @param ownerToken el token del dueño.
     * @param deviceId el equipo.
     */
    public void revoke(String ownerToken, String deviceId) {
        // addPathSegment encodes deviceId as a single segment, so a slash in it cannot change the
        // route.
        var request = request(ownerToken, path("v1/devices").addPathSegment(deviceId))
            .delete()
            .build();
        call(request, null);
    }

    /**
     * Sube los registros a la nube.
     *
     * @param token el token del equipo.
     * @param records los registros a subir.
     */
    public void push(String token, List<CloudPushRecordDto> records) {
        var body = RequestBody.create(JsonUtils.encode(Map.of("records", records)), JSON);
        var request = request(token, path("v1/records"))
            .post(body)
            .build();
        call(request, null);
    }

    /**
     * Baja los registros a partir del cursor, 500 a la vez.
     *
     * @param token el token del equipo.
     * @param cursor desde dónde seguir, {@code null} para empezar.
     * @return la página con el siguiente cursor.
     */
    public CloudPulledRecordsDto pull(String token, String cursor) {
        // The first page omits cursor entirely instead of sending an empty value.
        var url = path("v1/records").addQueryParameter("limit", String.valueOf(PAGE_SIZE));
        if (cursor != null) url.addQueryParameter("cursor", cursor);
        return call(request(token, url).get().build(), CloudPulledRecordsDto.class);
    }

    /**
     * Manda la solicitud y saca {@code data} de la respuesta.
     *
     * @param request la solicitud.
     * @param type {@code null} para respuestas sin datos.
     * @param <T> el tipo de los datos.
     * @return los datos de la respuesta.
     * @throws CloudException si la nube rechaza la solicitud o la respuesta no trae datos.
     * @throws CloudAccessDeniedException si el token fue rechazado o no tiene acceso al recurso.
     * @throws ExternalResponseException si la respuesta de la nube no es un JSON válido.
     * @throws NetworkException si no se puede contactar la nube.
     */
    private <T> T call(Request request, Class<T> type) {
        try (var response = CLIENT.newCall(request).execute()) {
            // The body is decoded before the status is looked at. A non-JSON reply, even on a 401,
            // ends as ExternalResponseException.
            var body = JsonUtils.decode(response.body().string(), CloudResponseDto.class);
            // Access denial is checked first: a 401, or error code 1201 under any status, becomes
            // CloudAccessDeniedException.
            if (response.code() == 401
                || (body.error() != null && body.error().code() == ACCESS_DENIED))
                throw new CloudAccessDeniedException();

            // An error payload takes precedence over the HTTP status.
            if (body.error() != null)
                throw new CloudException("%d %s".formatted(body.error().code(), body.error().message()));
            // Non-2xx replies without an error payload end here, including redirects, since the
            // client does not follow them.
            if (!response.isSuccessful())
                throw new CloudException("HTTP %d".formatted(response.code()));
            // Calls with no expected data succeed without needing a data field.
            if (type == null) return null;

            var data = body.data();
            if (data == null) throw new CloudException("HTTP %d sin datos".formatted(response.code()));
            // A data shape that does not fit the type throws JacksonException, which becomes
            // ExternalResponseException.
            return JsonUtils.mapper().treeToValue(data, type);
        } catch (JacksonException exception) {
            throw new ExternalResponseException(exception);
        } catch (IOException exception) {
            throw new NetworkException("No se puede alcanzar la nube en <%s>".formatted(this.url), exception);
        }
    }

    /**
     * Arma la solicitud con el token y el User-Agent.
     *
     * @param token el token del equipo.
     * @param url la URL de destino.
     * @return el constructor de la solicitud.
     */
    private Request.Builder request(String token, HttpUrl.Builder url) {
        return new Request.Builder()
            .url(url.build())
            .header("Authorization", "Bearer %s".formatted(token))
            .header("User-Agent", HttpUtils.userAgent());
    }

    /**
     * Arma la ruta partiendo de la base configurada, sin tocarla.
     *
     * @param path la ruta del recurso.
     * @return el constructor de la URL.
     */
    private HttpUrl.Builder path(String path) {
        // The segments are appended to the configured path, so a base path such as /api yields
        // /api/v1/records.
        return this.url.newBuilder().addPathSegments(path);
    }

}
