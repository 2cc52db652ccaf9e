/*
 * Drives the HTTP API served by a phone: pairing with a code, then status probes, file, cover and
 * folder operations, library manifests and catalog sync. Every method except pair sends a request
 * that carries the connection's bearer token through call(), which decodes the response envelope
 * with read(). When no result type is given, call() only checks for an error. Otherwise data()
 * turns the envelope's data into the requested type. Transport failures become NetworkException
 * and errors reported by the phone become PhoneApiException, while the two shared clients and the
 * per-upload client built by write share one base configuration.
 */
package com.talnonex.app.services.external;

import com.talnonex.domain.dtos.PhoneCatalogChangeDto;
import com.talnonex.domain.dtos.PhoneListingDto;
import com.talnonex.domain.dtos.PhonePairDto;
import com.talnonex.domain.dtos.PhonePlayDto;
import com.talnonex.domain.dtos.PhoneResponseDto;
import com.talnonex.domain.dtos.PhoneStatusDto;
import com.talnonex.domain.models.LibraryManifestFileModel;
import com.talnonex.domain.models.PhoneCatalogModel;
import com.talnonex.domain.models.PhoneConnectionModel;
import com.talnonex.infra.exceptions.ExternalResponseException;
import com.talnonex.infra.exceptions.NetworkException;
import com.talnonex.infra.exceptions.PhoneApiException;
import com.talnonex.infra.exceptions.PhonePairingException;
import com.talnonex.utils.JsonUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;

public class PhoneApiService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PhoneApiService.class);

    private static final MediaType JSON = MediaType.get("application/json");
    private static final MediaType BINARY = MediaType.get("application/octet-stream");

    /** Error de contrato: el código de emparejamiento fue rechazado. */
    private static final int PAIRING_REJECTED = 2001;

    /**
     * Sent as schemaVersion in the envelope built by manifest.
     */
    private static final int MANIFEST_VERSION = 1;

    /**
     * Upload budget is this base plus one second per full MiB of the source file, so a 300 MiB
     * file gets 60 + 300 = 360 seconds; integer division means a 1.5 MiB file adds only 1 second.
     */
    private static final Duration WRITE_TIMEOUT = Duration.ofMinutes(1);
    private static final long SLOWEST_WRITE_BYTES_PER_SECOND = 1024 * 1024;

    private static final OkHttpClient CLIENT;

    private static final OkHttpClient STATUS_CLIENT;

    static {
        // Refuses TLS connections and does not follow redirects, so a 3xx reaches read()
        // unchanged; URLs are always built with the http scheme to match.
        CLIENT = new OkHttpClient.Builder()
                .connectionSpecs(List.of(ConnectionSpec.CLEARTEXT))
                .followRedirects(false)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // Derived from CLIENT, so it keeps its settings, but caps the whole call at 3 seconds; a
        // status probe to an unreachable phone fails fast instead of waiting up to 5 s to connect
        // plus 2 minutes to read.
        STATUS_CLIENT = CLIENT.newBuilder()
                .callTimeout(3, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Uses host and port directly with no token, since no PhoneConnectionModel exists yet;
     * transport failures are logged here, unlike in call(), before being wrapped.
     */
    public PhonePairDto pair(final String host, final int port, final String code, final String desktop) {
        final Request request = new Request.Builder()
                .url(this.url(host, port, "v1/pair").build())
                .post(RequestBody.create(JsonUtils.encode(Map.of("code", code, "desktop", desktop)), JSON))
                .build();

        try (var response = CLIENT.newCall(request).execute()) {
            final var body = this.read(response);

            // Checked before data(), which would otherwise report the same rejection as a generic
            // PhoneApiException, so callers can tell a wrong code apart from other API errors.
            if (body.error() != null && body.error().code() == PAIRING_REJECTED)
                throw new PhonePairingException(body.error().message());

            return this.data(host, response, body, PhonePairDto.class);
        }
        catch (final IOException e) {
            LOGGER.error("No se pudo emparejar el teléfono en <{}:{}>", host, port, e);
            throw new NetworkException("No se puede alcanzar el teléfono en <%s:%d>".formatted(host, port), e);
        }
    }

    public PhoneStatusDto status(final PhoneConnectionModel phone) {
        // Uses STATUS_CLIENT so the 3-second whole-call limit applies.
        return this.call(phone, STATUS_CLIENT, this.request(phone, this.url(phone, "v1/status")).get().build(), PhoneStatusDto.class);
    }

    public PhoneListingDto list(final PhoneConnectionModel phone, final String kind, final String path, final boolean recursive) {
        // recursive is always sent, as the text true or false.
        var url = this.folderUrl(phone, kind, "files", path).addQueryParameter("recursive", String.valueOf(recursive));
        return this.call(phone, CLIENT, this.request(phone, url).get().build(), PhoneListingDto.class);
    }

    /**
     * Files.size runs before any request, so a missing source throws IOException to the caller
     * without a network call.
     */
    public void write(final PhoneConnectionModel phone, final String kind, final String path, final Path source) throws IOException {
        final var timeout = WRITE_TIMEOUT.plusSeconds(Files.size(source) / SLOWEST_WRITE_BYTES_PER_SECOND);
        // Per-upload client sharing CLIENT's settings; the call timeout bounds the whole transfer,
        // while the 30-second write timeout still applies to each individual write.
        final var client = CLIENT.newBuilder().callTimeout(timeout).build();

        this.call(phone, client, this.request(phone, this.folderUrl(phone, kind, "files", path))
                .put(RequestBody.create(source.toFile(), BINARY))
                .build(), null);
    }

    public void delete(final PhoneConnectionModel phone, final String kind, final String path) {
        this.call(phone, CLIENT, this.request(phone, this.folderUrl(phone, kind, "files", path)).delete().build(), null);
    }

    public void writeCover(final PhoneConnectionModel phone, final String kind, final String folder, final Path source) {
        // Uses the shared client, so only its per-operation connect, read and write timeouts apply
        // here, not a size-scaled call limit.
        this.call(phone, CLIENT, this.request(phone, this.folderUrl(phone, kind, "cover", folder))
                .put(RequestBody.create(source.toFile(), BINARY))
                .build(), null);
    }

    public void deleteCover(final PhoneConnectionModel phone, final String kind, final String folder) {
        this.call(phone, CLIENT, this.request(phone, this.folderUrl(phone, kind, "cover", folder)).delete().build(), null);
    }

    public void createFolder(final PhoneConnectionModel phone, final String kind, final String path) {
        this.call(phone, CLIENT, this.request(phone, this.folderUrl(phone, kind, "folders", path))
                .post(RequestBody.create(new byte[0]))
                .build(), null);
    }

    public void moveFolder(final PhoneConnectionModel phone, final String kind, final String from, final String to) {
        // Source and destination travel in the JSON body; folderUrl gets a null path, so no path
        // query parameter is added.
        final var body = RequestBody.create(JsonUtils.encode(Map.of("from", from, "to", to)), JSON);
        this.call(phone, CLIENT, this.request(phone, this.folderUrl(phone, kind, "folders/move", null)).post(body).build(), null);
    }

    public void deleteEmptyFolders(final PhoneConnectionModel phone, final String kind) {
        this.call(phone, CLIENT, this.request(phone, this.folderUrl(phone, kind, "folders/empty", null)).delete().build(), null);
    }

    public void scan(final PhoneConnectionModel phone, final String kind) {
        this.call(phone, CLIENT, this.request(phone, this.folderUrl(phone, kind, "scan", null))
                .post(RequestBody.create(new byte[0]))
                .build(), null);
    }

    public void manifest(final PhoneConnectionModel phone, final String kind, final List<LibraryManifestFileModel> files) {
        // Map.of rejects null values, so a null files list throws before any request is sent.
        final var envelope = Map.of("schemaVersion", MANIFEST_VERSION, "files", files);
        final var body = RequestBody.create(JsonUtils.encode(envelope), JSON);

        this.call(phone, CLIENT, this.request(phone, this.folderUrl(phone, kind, "manifest", null)).put(body).build(), null);
    }

    public List<PhoneCatalogChangeDto> catalogChanges(final PhoneConnectionModel phone) {
        // data() requires non-null data, so an empty result needs an empty JSON array from the
        // phone; List.of wraps the array's elements in an unmodifiable list and throws on a null
        // element.
        return List.of(this.call(phone, CLIENT, this.request(phone, this.url(phone, "v1/catalog/changes")).get().build(), PhoneCatalogChangeDto[].class));
    }

    public List<PhonePlayDto> catalogPlays(final PhoneConnectionModel phone) {
        return List.of(this.call(phone, CLIENT, this.request(phone, this.url(phone, "v1/catalog/plays")).get().build(), PhonePlayDto[].class));
    }

    public void catalog(final PhoneConnectionModel phone, final PhoneCatalogModel catalog) {
        this.call(phone, CLIENT, this.request(phone, this.url(phone, "v1/catalog"))
                .put(RequestBody.create(JsonUtils.encode(catalog), JSON))
                .build(), null);
    }

    /**
     * With a null type, an envelope error wins over the HTTP status so the phone's own code and
     * message surface; a successful response without an error returns null, which void callers
     * ignore.
     */
    private <T> T call(final PhoneConnectionModel phone, final OkHttpClient client, final Request request, final Class<T> type) {
        try (var response = client.newCall(request).execute()) {
            final var body = this.read(response);

            if (type == null) {
                if (body.error() != null)
                    throw new PhoneApiException(body.error().code(), body.error().message());

                if (!response.isSuccessful())
                    throw new PhoneApiException(0, "el teléfono <%s> respondió HTTP %d".formatted(phone.name(), response.code()));

                return null;
            }

            return this.data(phone.host(), response, body, type);
        }
        catch (final IOException e) {
            throw new NetworkException("No se puede alcanzar el teléfono <%s> en <%s:%d>".formatted(phone.name(), phone.host(), phone.port()), e);
        }
    }

    private PhoneResponseDto read(final Response response) throws IOException {
        // Every response, including non-2xx ones, is decoded as a PhoneResponseDto envelope before
        // any status check.
        return JsonUtils.decode(response.body().string(), PhoneResponseDto.class);
    }

    /**
     * Order of checks: reported error first, then a 2xx status with non-null data, then conversion
     * of the data tree into type; a mapping failure becomes ExternalResponseException rather than
     * PhoneApiException.
     */
    private <T> T data(final String host, final Response response, final PhoneResponseDto body, final Class<T> type) {
        if (body.error() != null)
            throw new PhoneApiException(body.error().code(), body.error().message());

        if (!response.isSuccessful() || body.data() == null)
            throw new PhoneApiException(0, "el teléfono en <%s> respondió HTTP %d sin datos".formatted(host, response.code()));

        try {
            return JsonUtils.mapper().treeToValue(body.data(), type);
        }
        catch (final JacksonException e) {
            throw new ExternalResponseException(e);
        }
    }

    private Request.Builder request(final PhoneConnectionModel phone, final HttpUrl.Builder url) {
        return new Request.Builder()
                .url(url.build())
                .header("Authorization", "Bearer %s".formatted(phone.token()));
    }

    /**
     * Builds v1/folders/{kind}/{operation}, e.g. kind music and operation files gives
     * /v1/folders/music/files; path is added as a query parameter only when non-null and
     * non-empty.
     */
    private HttpUrl.Builder folderUrl(final PhoneConnectionModel phone, final String kind, final String operation, final String path) {
        final var url = this.url(phone, "v1/folders/%s/%s".formatted(kind, operation));
        return path == null || path.isEmpty() ? url : url.addQueryParameter("path", path);
    }

    private HttpUrl.Builder url(final PhoneConnectionModel phone, final String path) {
        return this.url(phone.host(), phone.port(), path);
    }

    /**
     * addPathSegments splits on slashes, so a path such as folders/move becomes two segments.
     */
    private HttpUrl.Builder url(final String host, final int port, final String path) {
        return new HttpUrl.Builder()
                .scheme("http")
                .host(host)
                .port(port)
                .addPathSegments(path);
    }

}
