package com.talnonex.app.services.external;

import com.talnonex.domain.dtos.AiErrorBodyDto;
import com.talnonex.domain.dtos.AnthropicEventDto;
import com.talnonex.domain.dtos.OpenAiEventDto;
import com.talnonex.domain.dtos.OpenAiResponseDto;
import com.talnonex.domain.enums.AiProviderEnum;
import com.talnonex.domain.models.AiJsonRequestModel;
import com.talnonex.domain.models.AiJsonResponseModel;
import com.talnonex.infra.configurations.AiConfig;
import com.talnonex.infra.exceptions.AiException;
import com.talnonex.infra.exceptions.AiUnavailableException;
import com.talnonex.utils.AppUtils;
import com.talnonex.utils.HttpUtils;
import com.talnonex.utils.JsonUtils;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cliente del AI Gateway para las cuentas que el usuario traiga.
 *
 * <p>Las peticiones van a la ruta {@code /<proveedor>} del AI Gateway, autorizadas con el token
 * del gateway, y llevan la API key del usuario para el proveedor. Las peticiones de análisis se
 * leen en streaming.
 */
public class AiService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AiService.class);
    /** Tipo del cuerpo de las peticiones, que viaja como JSON. */
    private static final MediaType JSON = MediaType.get("application/json");
    private static final String ANTHROPIC_VERSION = "2023-06-01";
    private static final String ANTHROPIC_FALLBACK_BETA = "server-side-fallback-2026-07-01";
    private static final int OPENAI_MIN_OUTPUT_TOKENS = 16;
    private static final int MAX_OUTPUT_TOKENS = 64_000;
    private static final String DATA_PREFIX = "data:";
    /** Tope de la prueba de conexión. */
    private static final Duration TEST_TIMEOUT = Duration.ofSeconds(30);
    /** Tiempo máximo sin recibir un byte, para que no se quede suelto si el proveedor se muere. */
    private static final Duration READ_TIMEOUT = Duration.ofMinutes(2);
    /** Tope total de una petición de análisis. */
    private static final Duration ANALYSIS_TIMEOUT = Duration.ofMinutes(15);

    private final AiConfig config;
    /** Cliente de la prueba de conexión. */
    private final OkHttpClient testClient;
    /** Cliente de las peticiones que se consumen en streaming. */
    private final OkHttpClient streamClient;

    /**
     * @param config la configuración del AI Gateway.
     */
    public AiService(AiConfig config) {
        this.config = config;
        // The test client caps both the gap between bytes and the whole call at 30 seconds, so a
        // connection test never outlasts that limit.
        this.testClient = HttpUtils.client().newBuilder()
            .readTimeout(TEST_TIMEOUT)
            .callTimeout(TEST_TIMEOUT)
            .build();
        // A stream may stay open up to 15 minutes as long as no 2-minute gap passes without a
        // byte. A provider that stalls fails after 2 minutes; one that trickles forever is still
        // cut at 15.
        this.streamClient = HttpUtils.client().newBuilder()
            .readTimeout(READ_TIMEOUT)
            .callTimeout(ANALYSIS_TIMEOUT)
            .build();
    }

    /**
     * Comprueba que el AI Gateway y la cuenta del usuario contestan.
     *
     * @param provider el proveedor de la cuenta.
     * @param apiKey la API key de la cuenta.
     * @throws AiException si el AI Gateway no se alcanza o rechaza la cuenta.
     */
    public void testConnection(AiProviderEnum provider, String apiKey) {
        LOGGER.info("Probando la conexión con <{}> a través del AI Gateway...", provider.id());
        var startTime = System.currentTimeMillis();

        // The test asks for the least output each API takes: 1 token at low effort for Anthropic,
        // 16 for OpenAI. store is false so the test leaves no stored response.
        var body = provider == AiProviderEnum.ANTHROPIC
            ? Map.<String, Object>of(
                "model", provider.model(),
                "max_tokens", 1,
                "output_config", Map.of("effort", "low"),
                "messages", List.of(Map.of("role", "user", "content", "Hi"))
            )
            : Map.<String, Object>of(
                "model", provider.model(),
                "max_output_tokens", OPENAI_MIN_OUTPUT_TOKENS,
                "store", false,
                "input", "Hi"
            );

        // Skipping the gateway cache forces the request through to the provider, so the user's key
        // is really checked each time.
        var request = request(provider, apiKey, body).newBuilder()
            .header("cf-aig-skip-cache", "true")
            .build();
        try (var response = testClient.newCall(request).execute()) {
            // Only 200 counts as success, and any other 2xx is treated as a failure too. The body
            // is read here, while the response is still open, so its error text can reach the
            // message.
            if (response.code() != 200)
                throw statusError(response.code(), response.body().string());
            LOGGER.info("La conexión con <{}> funciona {}", provider.id(), AppUtils.elapsedTime(startTime));
        } catch (IOException exception) {
            LOGGER.error("La conexión con <{}> falló {}", provider.id(), AppUtils.elapsedTime(startTime), exception);
            // Only I/O failures, including timeouts, are wrapped here. statusError's AiException
            // and the missing-token AiUnavailableException pass through unlogged.
            throw new AiException("No se pudo alcanzar el AI Gateway", exception);
        }
    }

    /**
     * Genera la respuesta JSON de un análisis, consumiéndola en streaming.
     *
     * @param provider el proveedor de la cuenta.
     * @param apiKey la API key de la cuenta.
     * @param request lo que se le va a preguntar.
     * @return la respuesta JSON y su gasto.
     * @throws AiException si el AI Gateway no se alcanza o la respuesta fue rechazada.
     */
    public AiJsonResponseModel generateJson(
        AiProviderEnum provider,
        String apiKey,
        AiJsonRequestModel request
    ) {
        LOGGER.info(
            "Enviando una petición JSON <{}> a <{}>, {} caracteres de entrada...",
            request.schemaName(),
            provider.id(),
            request.input().length()
        );
        var startTime = System.currentTimeMillis();

        var httpRequest = request(
            provider,
            apiKey,
            provider == AiProviderEnum.ANTHROPIC ? anthropicBody(request) : openAiBody(request)
        );
        // The response stays open while the stream is read. try-with-resources closes it even when
        // a reader throws AiException partway through.
        try (var response = streamClient.newCall(httpRequest).execute()) {
            if (response.code() != 200)
                throw statusError(response.code(), response.body().string());
            var answer = provider == AiProviderEnum.ANTHROPIC
                ? readAnthropic(response.body().source())
                : readOpenAi(response.body().source());
            LOGGER.info(
                "La petición JSON <{}> a <{}> terminó con <{}>, {} tokens de entrada y {} de salida {}",
                request.schemaName(),
                provider.id(),
                answer.model(),
                answer.inputTokens(),
                answer.outputTokens(),
                AppUtils.elapsedTime(startTime)
            );
            return answer;
        } catch (IOException exception) {
            LOGGER.error(
                "La petición JSON <{}> a <{}> falló {}",
                request.schemaName(),
                provider.id(),
                AppUtils.elapsedTime(startTime),
                exception
            );
            // Also reached when the 15-minute call limit or the 2-minute read gap expires
            // mid-stream.
            throw new AiException("No se pudo alcanzar el AI Gateway o dejó de responder", exception);
        }
    }

    /**
     * Construye la petición al AI Gateway, envía su token y manda la llave al proveedor.
     *
     * @param provider el proveedor de la cuenta.
     * @param apiKey la API key de la cuenta.
     * @param body el cuerpo de la solicitud.
     * @return la solicitud HTTP lista para enviarse.
     * @throws AiUnavailableException si el token del AI Gateway no está configurado.
     */
    private Request request(AiProviderEnum provider, String apiKey, Map<String, Object> body) {
        // Checked before anything is sent, so no request leaves without the gateway token.
        if (config.token().isBlank())
            throw new AiUnavailableException("el token del AI Gateway no está configurado");

        // Two credentials travel together: the gateway token in cf-aig-authorization and the
        // user's key in the header each provider expects.
        var request = new Request.Builder()
            .header("cf-aig-authorization", "Bearer %s".formatted(config.token()))
            .post(RequestBody.create(JsonUtils.encode(body), JSON));
        if (provider == AiProviderEnum.ANTHROPIC) {
            return request
                .url("%s/anthropic/v1/messages".formatted(config.url()))
                .header("x-api-key", apiKey)
                .header("anthropic-version", ANTHROPIC_VERSION)
                .header("anthropic-beta", ANTHROPIC_FALLBACK_BETA)
                .build();
        }

        // Any provider other than ANTHROPIC takes the OpenAI route.
        return request
            .url("%s/openai/v1/responses".formatted(config.url()))
            .header("Authorization", "Bearer %s".formatted(apiKey))
            .build();
    }

    /**
     * Arma la solicitud en streaming de Anthropic con salida JSON según el schema, esfuerzo
     * {@code high}, un máximo de {@link #MAX_OUTPUT_TOKENS} y los fallbacks por defecto.
     *
     * @param request lo que se le va a preguntar.
     * @return el cuerpo listo para la API de Anthropic.
     */
    private Map<String, Object> anthropicBody(AiJsonRequestModel request) {
        // Map.of rejects null values, so instructions, input and schema must all be non-null or
        // building the body throws.
        return Map.of(
            "model", AiProviderEnum.ANTHROPIC.model(),
            "max_tokens", MAX_OUTPUT_TOKENS,
            "stream", true,
            "system", request.instructions(),
            "messages", List.of(Map.of("role", "user", "content", request.input())),
            "output_config", Map.of(
                "effort", "high",
                "format", Map.of(
                    "type", "json_schema",
                    "schema", request.schema()
                )
            ),
            "fallbacks", "default"
        );
    }

    /**
     * Arma la solicitud en streaming del Responses API de OpenAI, sin guardarla, con esfuerzo
     * {@code high}, un máximo de {@link #MAX_OUTPUT_TOKENS} y salida JSON estricta según el schema.
     *
     * @param request lo que se le va a preguntar.
     * @return el cuerpo listo para el Responses API.
     */
    private Map<String, Object> openAiBody(AiJsonRequestModel request) {
        // Map.of rejects null values here too, and that includes schemaName.
        return Map.of(
            "model", AiProviderEnum.OPENAI.model(),
            "instructions", request.instructions(),
            "input", request.input(),
            "store", false,
            "stream", true,
            "max_output_tokens", MAX_OUTPUT_TOKENS,
            "reasoning", Map.of("effort", "high"),
            "text", Map.of(
                "format", Map.of(
                    "type", "json_schema",
                    "name", request.schemaName(),
                    "schema", request.schema(),
                    "strict", true
                )
            )
        );
    }

    /**
     * Acumula los deltas de texto del SSE de Anthropic. El modelo y los tokens de entrada salen
     * del {@code message_start}; el {@code stop_reason} y los tokens de salida, del
     * {@code message_delta}.
     *
     * <p>{@code end_turn} es la única razón de parada que vale; {@code refusal} y cualquier otra
     * se rechazan.
     *
     * @param source el cuerpo de la respuesta conforme llega.
     * @return el texto de la respuesta y su gasto.
     * @throws IOException si falla la lectura de la respuesta.
     * @throws AiException si el modelo rechazó responder o se detuvo antes de completarse.
     */
    private AiJsonResponseModel readAnthropic(BufferedSource source) throws IOException {
        var answer = new StringBuilder();
        // These defaults stand if the stream never reports the model or usage. The model falls
        // back to the requested one and the token counts stay at 0.
        var model = AiProviderEnum.ANTHROPIC.model();
        String stopReason = null;
        var inputTokens = 0L;
        var outputTokens = 0L;

        // Each data line holds one whole event. The loop ends only when the stream closes, not on
        // message_stop.
        for (var data = nextData(source); data != null; data = nextData(source)) {
            var event = JsonUtils.decode(data, AnthropicEventDto.class);
            switch (event.type()) {
                case "message_start" -> {
                    // The model the stream reports takes priority over the one requested.
                    if (event.message().model() != null) model = event.message().model();
                    if (event.message().usage() != null) inputTokens = event.message().usage().inputTokens();
                }
                // Only text deltas build the answer, and any other delta type is dropped.
                case "content_block_delta" -> {
                    if (event.delta() != null && "text_delta".equals(event.delta().type()))
                        answer.append(event.delta().text());
                }
                case "message_delta" -> {
                    if (event.delta() != null && event.delta().stopReason() != null)
                        stopReason = event.delta().stopReason();
                    // Assigned rather than added, so the last reported output count is kept.
                    if (event.usage() != null) outputTokens = event.usage().outputTokens();
                }
                // An error event aborts the request even when text has already arrived.
                case "error" -> {
                    var message = event.error() != null ? event.error().message() : "error desconocido";
                    throw new AiException("El proveedor falló mientras respondía: %s".formatted(message));
                }
                default -> { /* Los demás eventos no traen nada útil. */ }
            }
        }

        // refusal is checked first so it gets its own message. Every other stop reason is
        // rejected, including max_tokens, which would leave truncated JSON, and null, when the
        // stream ended before any message_delta.
        if ("refusal".equals(stopReason)) throw new AiException("El modelo se negó a responder");
        if (!"end_turn".equals(stopReason))
            throw new AiException("La respuesta se detuvo antes de completarse <%s>".formatted(stopReason));

        return new AiJsonResponseModel(answer.toString(), model, inputTokens, outputTokens);
    }

    /**
     * Acumula los deltas de texto del SSE del Responses API y saca el estado final y el uso del
     * {@code response} de los eventos {@code response.completed}, {@code response.incomplete} o
     * {@code response.failed}.
     *
     * @param source el cuerpo de la respuesta conforme llega.
     * @return el texto de la respuesta y su gasto.
     * @throws IOException si falla la lectura de la respuesta.
     * @throws AiException si la respuesta se detuvo antes de completarse.
     */
    private AiJsonResponseModel readOpenAi(BufferedSource source) throws IOException {
        var answer = new StringBuilder();
        // Stays null until a terminal event arrives. If several arrive, the last one wins.
        OpenAiResponseDto response = null;

        for (var data = nextData(source); data != null; data = nextData(source)) {
            var event = JsonUtils.decode(data, OpenAiEventDto.class);
            switch (event.type()) {
                case "response.output_text.delta" -> answer.append(event.delta());
                case "response.completed", "response.incomplete", "response.failed" -> response = event.response();
                case "error" -> throw new AiException("El proveedor falló mientras respondía: %s".formatted(event.message()));
                default -> { /* Los demás eventos no traen nada útil. */ }
            }
        }

        // The stream closed without completed, incomplete or failed.
        if (response == null) throw new AiException("La respuesta terminó sin un estado final");
        if (!"completed".equals(response.status())) {
            // The reason comes from incomplete_details first, then from the error message, then
            // from the bare status.
            var reason = response.incompleteDetails() != null
                ? response.incompleteDetails().reason()
                : (response.error() != null ? response.error().message() : response.status());
            throw new AiException("La respuesta se detuvo antes de completarse <%s>".formatted(reason));
        }

        // A missing usage block counts as 0 tokens in both directions.
        var inputTokens = response.usage() != null ? response.usage().inputTokens() : 0L;
        var outputTokens = response.usage() != null ? response.usage().outputTokens() : 0L;

        return new AiJsonResponseModel(
            answer.toString(),
            Optional.ofNullable(response.model()).orElse(AiProviderEnum.OPENAI.model()),
            inputTokens,
            outputTokens
        );
    }

    /**
     * Regresa el contenido del siguiente evento del SSE, saltando las líneas que no sean
     * {@code data:} con un objeto JSON, como los comentarios, las líneas del tipo del evento y
     * {@code [DONE]}.
     *
     * @param source el cuerpo de la respuesta conforme llega.
     * @return el cuerpo del evento, {@code null} si el stream terminó.
     * @throws IOException si falla la lectura de la respuesta.
     */
    private String nextData(BufferedSource source) throws IOException {
        // readUtf8Line returns null once the stream ends. Blank separators, event: lines and
        // comments fall through the prefix check.
        for (var line = source.readUtf8Line(); line != null; line = source.readUtf8Line()) {
            if (!line.startsWith(DATA_PREFIX)) continue;
            var data = line.substring(DATA_PREFIX.length()).strip();
            // Only object payloads are returned, which skips [DONE]. JSON split across several
            // data lines would not decode.
            if (data.startsWith("{")) return data;
        }
        return null;
    }

    /**
     * Traduce un rechazo HTTP a una excepción con un mensaje legible.
     *
     * @param code el código HTTP de la respuesta.
     * @param body el cuerpo de la respuesta.
     * @return la excepción a lanzar.
     */
    private AiException statusError(int code, String body) {
        var message = errorMessage(body);
        // 401 names both credentials because either header may have been rejected.
        return switch (code) {
            case 401 ->
                new AiException("La API key o el token del AI Gateway fue rechazado: %s".formatted(message));
            case 403 ->
                new AiException("La API key no tiene acceso al modelo: %s".formatted(message));
            case 429 ->
                new AiException("El proveedor está limitando la cuenta o su cuota está agotada: %s".formatted(message));
            default -> new AiException("El proveedor respondió %d: %s".formatted(code, message));
        };
    }

    /**
     * Saca el mensaje del cuerpo de error JSON del proveedor; si no lo trae, se regresa el cuerpo
     * limpio.
     *
     * @param body el cuerpo de error del proveedor.
     * @return el mensaje del proveedor.
     */
    private String errorMessage(String body) {
        try {
            var error = JsonUtils.decode(body, AiErrorBodyDto.class);
            if (error.error() != null && error.error().message() != null) return error.error().message();
        } catch (Exception exception) {
            LOGGER.warn("El cuerpo del error del proveedor de IA no es JSON: {}", body);
        }
        // Also reached when the JSON lacks error.message. A blank body becomes "sin detalles".
        return body.isBlank() ? "sin detalles" : body.strip();
    }

}
