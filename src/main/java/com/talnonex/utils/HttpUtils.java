/*
 * Provides one shared OkHttp client for the whole application, its user agent string, URL form
 * encoding and a download helper. The client's interceptors run in order: they log each call at
 * basic level, decode Brotli bodies and add the user agent header. download streams a GET response
 * body into a file while hashing it in the same pass. It turns HTTP failures, I/O errors and
 * unknown hash algorithms into the application's exceptions.
 */
package com.talnonex.utils;

import com.talnonex.infra.build.BuildData;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.NetworkException;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.brotli.BrotliInterceptor;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilidades HTTP de la aplicación. Centraliza el cliente, su identificación y las descargas simples que necesita la aplicación.
 */
public final class HttpUtils {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpUtils.class);
    /**
     * The version comes from the build data, so each release identifies itself differently to
     * servers.
     */
    private static final String USER_AGENT = "TalnoNex/%s".formatted(BuildData.VERSION);
    /**
     * A single client is shared by the whole application. Cookies are never stored, only modern
     * TLS is accepted, up to 64 idle connections are kept for one minute, and every request gets
     * the TalnoNex user agent.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
        .addInterceptor(new HttpLoggingInterceptor(LOGGER::info)
            .setLevel(HttpLoggingInterceptor.Level.BASIC))
        .addInterceptor(BrotliInterceptor.INSTANCE)
        .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
            .addHeader("User-Agent", USER_AGENT)
            .build()))
        .cache(null)
        .connectionSpecs(List.of(ConnectionSpec.MODERN_TLS))
        .connectionPool(new ConnectionPool(64, 1L, TimeUnit.MINUTES))
        .cookieJar(CookieJar.NO_COOKIES)
        .dispatcher(buildDispatcher())
        .fastFallback(true)
        .followRedirects(true)
        .retryOnConnectionFailure(true)
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .writeTimeout(10L, TimeUnit.SECONDS)
        .build();

    private HttpUtils() {
    }

    public static OkHttpClient client() {
        return HTTP_CLIENT;
    }

    public static String userAgent() {
        return USER_AGENT;
    }

    /**
     * This uses form encoding with UTF-8, so spaces become "+" rather than "%20": "a b&c" gives
     * "a+b%26c".
     */
    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Descarga el cuerpo de la respuesta en {@code destination} y devuelve su hash en hexadecimal.
     */
    public static String download(String url, Path destination, String hashAlgorithm) {
        LOGGER.info("Descargando <{}>...", url);
        // The same start time feeds both the success and the failure log lines.
        var startTime = System.currentTimeMillis();
        var request = new Request.Builder().url(url).get().build();
        // Try-with-resources closes the response on every path, which returns the connection to
        // the shared pool.
        try (var response = client().newCall(request).execute()) {
            // Redirects are followed first, so only the final status counts, and a non-2xx status
            // is rejected before the destination file is opened.
            if (!response.isSuccessful()) {
                throw new BusinessException("La descarga de <%s> falló con HTTP %d".formatted(url, response.code()));
            }
            // DigestInputStream updates the digest with every byte read, so the hash matches
            // exactly what was written without reading the file back; Files.newOutputStream
            // creates or truncates the destination.
            try (var body = new DigestInputStream(response.body().byteStream(), MessageDigest.getInstance(hashAlgorithm));
                    var output = Files.newOutputStream(destination)) {
                body.transferTo(output);
                LOGGER.info("Descargado <{}> en <{}> {}", url, destination, AppUtils.elapsedTime(startTime));
                // The digest is read only after transferTo has consumed the whole body;
                // HexFormat.of() gives lowercase hex, e.g. 64 characters for SHA-256.
                return HexFormat.of().formatHex(body.getMessageDigest().digest());
            }
        } catch (IOException exception) {
            // Both network failures and errors writing the file arrive here, and both are reported
            // as a NetworkException.
            LOGGER.error("No se pudo descargar <{}> {}", url, AppUtils.elapsedTime(startTime), exception);
            throw new NetworkException("No se pudo descargar %s".formatted(url), exception);
        } catch (NoSuchAlgorithmException exception) {
            // MessageDigest.getInstance throws this for an unknown algorithm name, and the open
            // response is closed before it propagates.
            throw new BusinessException("%s no está disponible".formatted(hashAlgorithm), exception);
        }
    }

    /**
     * OkHttp's default dispatcher allows 5 concurrent requests per host; raising this to 20 lets
     * more parallel calls reach the same host, within the dispatcher's overall limit.
     */
    private static Dispatcher buildDispatcher() {
        var dispatcher = new Dispatcher();
        dispatcher.setMaxRequestsPerHost(20);
        return dispatcher;
    }
}
