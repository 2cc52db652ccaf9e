/*
 * Writes every HTTP reply on a Javalin `Context`: JSON envelopes for data and errors, plus plain
 * text, HTML, console assets, images, covers and seekable media. Each builder sets the
 * `ATTR_RESPONSE_WRITTEN` attribute once it has filled the context. `buildFailureResponse` maps
 * thrown exceptions to a `BusinessException` and passes them on to `writeResponse`. JSON read
 * failures go through `readJSONError`, which turns each Jackson exception type into a Spanish
 * validation message. `writeResponse` builds the `AppResponseModel` with a success flag, a record
 * count and optional data or error.
 */
package com.talnonex.utils;

import com.talnonex.domain.constants.AppConstants;
import com.talnonex.domain.models.AppResponseErrorModel;
import com.talnonex.domain.models.AppResponseModel;
import com.talnonex.domain.models.PlayerFileModel;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.InvalidRequestBodyException;
import com.talnonex.infra.exceptions.JsonException;
import com.talnonex.infra.exceptions.NotFoundException;
import com.talnonex.infra.exceptions.RateLimitException;

import io.javalin.http.Context;
import io.javalin.http.HttpResponseException;
import io.javalin.http.HttpStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import tools.jackson.core.JacksonException;
import tools.jackson.core.exc.StreamReadException;
import tools.jackson.databind.exc.InvalidFormatException;
import tools.jackson.databind.exc.MismatchedInputException;
import tools.jackson.databind.exc.UnrecognizedPropertyException;
import tools.jackson.databind.exc.ValueInstantiationException;

public final class ResponseUtils {

    private static final String TEXT_CONTENT_TYPE = "text/plain; charset=UTF-8";
    private static final String HTML_CONTENT_TYPE = "text/html; charset=UTF-8";
    /**
     * Allows scripts, styles, fonts, connections and media only from the same origin, while images
     * may also come from any https source or from data URIs.
     */
    private static final String HTML_CONTENT_SECURITY_POLICY = "default-src 'none'; script-src 'self'; style-src 'self'; font-src 'self'; connect-src 'self'; media-src 'self'; img-src 'self' https: data:";

    private ResponseUtils() {
    }

    /**
     * Sends an OK envelope with zero records and no data.
     */
    public static void buildGetResponse(Context context) {
        writeResponse(context, HttpStatus.OK, 0, null, null);
    }

    public static void buildGetResponse(Context context, Object object) {
        writeResponse(context, HttpStatus.OK, 1, object, null);
    }

    /**
     * The record count is the list size, so an empty list still answers OK with zero records.
     */
    public static void buildListResponse(Context context, List<?> object) {
        writeResponse(context, HttpStatus.OK, object.size(), object, null);
    }

    public static void buildTextResponse(Context context, HttpStatus httpStatus, String content) {
        context.contentType(TEXT_CONTENT_TYPE)
                .result(content)
                .status(httpStatus)
                .attribute(AppConstants.ATTR_RESPONSE_WRITTEN, true);
    }

    private static String consoleContentType(String path) {
        // Takes the text after the last dot, so "app.min.js" maps to "js"; a path without a dot is
        // compared whole, and unknown extensions fall back to plain text.
        return switch (path.substring(path.lastIndexOf('.') + 1)) {
            case "css" -> "text/css; charset=UTF-8";
            case "js" -> "text/javascript; charset=UTF-8";
            case "ico" -> "image/x-icon";
            case "png" -> "image/png";
            case "woff2" -> "font/woff2";
            default -> TEXT_CONTENT_TYPE;
        };
    }

    /**
     * The no-store header keeps the page from being cached, and the security policy travels only
     * with HTML replies.
     */
    public static void buildHtmlResponse(Context context, String html) {
        context.header("Content-Security-Policy", HTML_CONTENT_SECURITY_POLICY);
        context.header("Cache-Control", "no-store");
        context.contentType(HTML_CONTENT_TYPE)
                .result(html)
                .status(HttpStatus.OK)
                .attribute(AppConstants.ATTR_RESPONSE_WRITTEN, true);
    }

    public static void buildConsoleFileResponse(Context context, String path, byte[] bytes) {
        context.header("Cache-Control", "no-store");
        context.contentType(consoleContentType(path))
                .result(bytes)
                .status(HttpStatus.OK)
                .attribute(AppConstants.ATTR_RESPONSE_WRITTEN, true);
    }

    public static void buildImageResponse(Context context, byte[] content) {
        // The max-age of 31536000 seconds is one year, and "immutable" tells the browser not to
        // revalidate in that time.
        context.header("Cache-Control", "private, max-age=31536000, immutable");
        context.contentType("image/jpeg")
                .result(content)
                .status(HttpStatus.OK)
                .attribute(AppConstants.ATTR_RESPONSE_WRITTEN, true);
    }

    public static void buildMediaResponse(Context context, PlayerFileModel file) {
        try {
            context.header("Cache-Control", "no-store");
            // The seekable stream lets Javalin answer range requests for the file; if the file
            // cannot be opened, the IOException is rethrown as a `BusinessException` naming the
            // path.
            context.writeSeekableStream(Files.newInputStream(file.path()), file.contentType(), file.size());
            context.attribute(AppConstants.ATTR_RESPONSE_WRITTEN, true);
        } catch (IOException ex) {
            throw new BusinessException("la canción <%s> no se puede leer: %s".formatted(file.path(), ex.getMessage()), ex);
        }
    }

    public static void buildCoverResponse(Context context, byte[] content) {
        // Covers are cached for only one hour, unlike the year used by `buildImageResponse`.
        context.header("Cache-Control", "private, max-age=3600");
        context.contentType("image/jpeg")
                .result(content)
                .status(HttpStatus.OK)
                .attribute(AppConstants.ATTR_RESPONSE_WRITTEN, true);
    }

    public static void buildNoContentResponse(Context context) {
        // The empty 204 is cached for an hour as well, so a missing cover is not asked for again
        // right away.
        context.header("Cache-Control", "private, max-age=3600");
        context.status(HttpStatus.NO_CONTENT)
                .attribute(AppConstants.ATTR_RESPONSE_WRITTEN, true);
    }

    /**
     * The checks run in order: first a `JsonException` wrapping a Jackson cause, then a bare
     * Jackson exception, then HTTP 404 and 429 mapped to their own business exceptions. After that
     * a `BusinessException` is used as it is. Any other throwable, including HTTP errors with
     * other statuses, ends in the generic error reply.
     */
    public static void buildFailureResponse(Context context, Throwable throwable) {
        if (throwable instanceof JsonException jsonException
                && jsonException.getCause() instanceof JacksonException jacksonCause) {
            readJSONError(context, jacksonCause);
            return;
        }
        if (throwable instanceof JacksonException jacksonException) {
            // El JSON enviado no se pudo leer o no encaja con los tipos y validaciones del modelo
            readJSONError(context, jacksonException);
            return;
        }
        if (throwable instanceof HttpResponseException httpResponseException) {
            if (httpResponseException.getStatus() == 404) {
                buildBusinessExceptionResponse(context, new NotFoundException());
                return;
            }
            if (httpResponseException.getStatus() == 429) {
                buildBusinessExceptionResponse(context, new RateLimitException());
                return;
            }
        }
        if (throwable instanceof BusinessException businessException) {
            buildBusinessExceptionResponse(context, businessException);
            return;
        }
        buildExceptionResponse(context);
    }

    private static void readJSONError(Context context, JacksonException jacksonException) {
        // InvalidFormatException and UnrecognizedPropertyException are subclasses of
        // MismatchedInputException in Jackson, so they must be tested before the general
        // MismatchedInputException branch, or they would get its generic message.
        if (jacksonException instanceof ValueInstantiationException valueInstantiationException) {
            // El constructor del modelo rechazó los datos; se usa el mensaje de la causa
            var cause = valueInstantiationException.getCause();
            var message = cause != null ? cause.getMessage() : valueInstantiationException.getOriginalMessage();

            if (cause instanceof IllegalStateException illegalStateException) {
                // Deja solo la parte del mensaje que sigue a ", some"
                message = illegalStateException.getMessage();
                // Keeps the text after the first ", some" and capitalises it, so "invalid body,
                // some fields are missing" becomes "Some fields are missing"; a message without
                // that marker is kept whole.
                message = message.contains(", some") ? "Some%s".formatted(message.split(", some")[1]) : message;
            }

            buildBusinessExceptionResponse(context,
                    new InvalidRequestBodyException("Error de validación del JSON: %s".formatted(message)));
        } else if (jacksonException instanceof UnrecognizedPropertyException unrecognizedPropertyException) {
            buildBusinessExceptionResponse(context,
                    new InvalidRequestBodyException("Error de validación del JSON: campo no reconocido <%s>".formatted(unrecognizedPropertyException.getPropertyName())));
        } else if (jacksonException instanceof StreamReadException) {
            buildBusinessExceptionResponse(context,
                    new InvalidRequestBodyException("Error de validación del JSON: revisa que la estructura siga las reglas de formato de JSON"));
        } else if (jacksonException instanceof InvalidFormatException invalidFormatException) {
            var key = "campo <desconocido>";
            // Only the first path element is named, so an error inside a nested object or list
            // reports its top-level field.
            if (!invalidFormatException.getPath().isEmpty() && invalidFormatException.getPath().getFirst().getPropertyName() != null) {
                key = "campo <%s>".formatted(invalidFormatException.getPath().getFirst().getPropertyName());
            }
            buildBusinessExceptionResponse(context,
                    new InvalidRequestBodyException("Error de validación del JSON: %s tiene un valor inválido".formatted(key)));
        } else if (jacksonException instanceof MismatchedInputException mismatchedInputException) {
            var key = "campo <desconocido>";
            var message = "tiene un valor inválido";
            if (!mismatchedInputException.getPath().isEmpty() && mismatchedInputException.getPath().getFirst().getPropertyName() != null) {
                key = "campo <%s>".formatted(mismatchedInputException.getPath().getFirst().getPropertyName());
            }

            // Jackson signals a null given for a non-nullable property with this message text, and
            // the reply then says the field cannot be null instead of invalid.
            if (mismatchedInputException.getMessage().contains("is a non-nullable type")
                    && mismatchedInputException.getPath().getFirst().getPropertyName() != null) {
                message = "no puede ser null";
            }
            buildBusinessExceptionResponse(context,
                    new InvalidRequestBodyException("Error de validación del JSON: %s %s".formatted(key, message)));
        } else {
            buildBusinessExceptionResponse(context, new InvalidRequestBodyException());
        }
    }

    /**
     * The HTTP status, error code and message all come from the exception, and the reply carries
     * no data and zero records.
     */
    private static void buildBusinessExceptionResponse(Context context, BusinessException exception) {
        writeResponse(context, exception.status(), 0, null, new AppResponseErrorModel(exception.errorCode(), exception.getMessage()));
    }

    private static void buildExceptionResponse(Context context) {
        // A `BusinessException` built with no arguments supplies the generic status and message,
        // so details of the unexpected throwable stay out of the reply.
        var exception = new BusinessException();
        writeResponse(context, exception.status(), 0, null, new AppResponseErrorModel(exception.errorCode(), exception.getMessage()));
    }

    private static void writeResponse(Context context, HttpStatus httpStatus, int totalRecords, Object data, AppResponseErrorModel error) {
        // A 204 reply must have no body, so the JSON envelope is skipped.
        if (httpStatus == HttpStatus.NO_CONTENT) {
            context.result("")
                    .status(httpStatus)
                    .attribute(AppConstants.ATTR_RESPONSE_WRITTEN, true);
            return;
        }

        // Success is true for any 2xx or 3xx status; data and error are wrapped as Optionals, so a
        // null becomes empty.
        var response = new AppResponseModel(
                httpStatus.getCode() > 199 && httpStatus.getCode() < 400,
                totalRecords,
                Optional.ofNullable(data),
                Optional.ofNullable(error));

        context.json(response)
                .status(httpStatus)
                .attribute(AppConstants.ATTR_RESPONSE_WRITTEN, true);
    }
}
