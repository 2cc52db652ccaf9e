package com.talnonex.utils;

import com.talnonex.infra.exceptions.ExternalResponseException;
import com.talnonex.infra.exceptions.JsonException;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.TimeZone;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.cfg.CoercionAction;
import tools.jackson.databind.cfg.CoercionInputShape;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.type.LogicalType;

/**
 * Utilidades para serializar y deserializar JSON.
 */
public final class JsonUtils {

    /**
     * A single strict mapper is shared by the whole application. Unknown properties fail, content
     * after the first value is ignored, and fields are read and written even without getters.
     */
    private static final JsonMapper JSON_MAPPER = JsonMapper.builder()
        .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES) // No ignorar campos desconocidos si no existen en las clases.
        .disable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
        .disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY) // Mantener el orden original de las propiedades a la hora de serializar.
        .disable(MapperFeature.ALLOW_COERCION_OF_SCALARS) // No permitir coacción de escalares (mantener la seguridad de tipos estrictamente).
        .changeDefaultPropertyInclusion(incl -> incl.withValueInclusion(JsonInclude.Include.NON_ABSENT)) // Al serializar se omiten los valores null y los Optional vacíos.
        .changeDefaultVisibility(vc -> vc.withVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)) // La visibilidad de todo campo debe ser 'any' independientemente de si tiene o no getter.
        .withCoercionConfig(LogicalType.Textual, cfg -> { // Los números no se convierten en textos.
            // A JSON 42 or 4.2 for a String property fails instead of becoming "42".
            cfg.setCoercion(CoercionInputShape.Integer, CoercionAction.Fail);
            cfg.setCoercion(CoercionInputShape.Float, CoercionAction.Fail);
        })
        .defaultDateFormat(dateFormat())
        .build();

    private JsonUtils() {
    }

    public static JsonMapper mapper() {
        return JSON_MAPPER;
    }

    /**
     * Serializa el objeto a una cadena JSON de texto (sin saltos de línea y sin pretty print).
     */
    public static String encode(Object obj) {
        // Null is rejected here instead of being written as the text "null".
        Objects.requireNonNull(obj, "El objeto a codificar no puede ser null");
        try {
            return JSON_MAPPER.writeValueAsString(obj);
        } catch (JacksonException exception) {
            throw new JsonException(exception);
        }
    }

    /**
     * Deserializa la cadena JSON de texto a una instancia de tipo {@code clazz}.
     */
    public static <T> T decode(String text, Class<T> clazz) {
        try {
            return JSON_MAPPER.readValue(text, clazz);
        } catch (JacksonException exception) {
            // Decoding errors are reported as ExternalResponseException, unlike encoding errors,
            // which become JsonException.
            throw new ExternalResponseException(exception);
        }
    }

    public static <T> T decode(String text, TypeReference<T> type) {
        try {
            return JSON_MAPPER.readValue(text, type);
        } catch (JacksonException exception) {
            throw new ExternalResponseException(exception);
        }
    }

    /**
     * The 'Z' is a literal, so dates are written as text ending in, for example, ".123Z".
     */
    private static DateFormat dateFormat() {
        var dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // ISO 8601 con milisegundos.
        // Without this, the literal Z would sit next to local time.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }
}
