// Stand-in for Google sign-in, for the one client and user of stubs/data/google.json:
// - accounts.google.com GET /o/oauth2/v2/auth: the user consents at once; grants a code for the
//   client, its loopback redirect URI, scope and PKCE challenge, and redirects (302) to the
//   redirect URI with the code and the state it was given.
// - oauth2.googleapis.com POST /token: turns a code (S256 of code_verifier checked against the
//   challenge) or a refresh token into an access token and an ID token (HS256 with the client
//   secret) that live expires_in seconds; POST /revoke revokes a token and all its grant gave.
// - openidconnect.googleapis.com GET /v1/userinfo: the user of a live bearer access token.
// Other stand-ins check a bearer token with Google.user(accessToken).
// Controls for tests, on oauth2.googleapis.com: POST /stub/lifetime {"expires_in": n} sets the
// lifetime of the next token granted; GET /stub/grants counts the grants made by grant type.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Google implements HttpHandler {

	private record Grant(String redirectUri, String challenge, String scope) {
	}

	private record Access(String refreshToken, Instant expiresAt) {
	}

	private static final Map<String, String> SCOPES = Map.of(
			"email", "https://www.googleapis.com/auth/userinfo.email",
			"profile", "https://www.googleapis.com/auth/userinfo.profile");
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Base64.Encoder BASE64 = Base64.getUrlEncoder().withoutPadding();

	private static Map<String, String> client;
	private static Map<String, String> user;
	private static int expiresIn;
	private static Integer nextExpiresIn;
	private static final Map<String, Grant> codes = new ConcurrentHashMap<>();
	private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
	private static final Map<String, Access> accessTokens = new ConcurrentHashMap<>();
	private static final Map<String, Integer> grants = new ConcurrentHashMap<>();

	Google(Path stubs) throws IOException {
		Map<String, Object> data = StubServer.JSON.readValue(stubs.resolve("data/google.json").toFile(), Map.class);
		client = (Map<String, String>) data.get("client");
		user = (Map<String, String>) data.get("user");
		expiresIn = (Integer) data.get("expires_in");
	}

	/** The user whose live access token this is, or null for an unknown, revoked or expired one. */
	static Map<String, String> user(String accessToken) {
		var access = accessToken == null ? null : accessTokens.get(accessToken);
		return access != null && Instant.now().isBefore(access.expiresAt()) ? user : null;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		var route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		switch (route) {
			case "GET /o/oauth2/v2/auth" -> authorize(exchange);
			case "POST /token" -> token(exchange);
			case "POST /revoke" -> revoke(exchange);
			case "GET /v1/userinfo" -> userInfo(exchange);
			case "POST /stub/lifetime" -> {
				Map<String, Integer> body = StubServer.JSON.readValue(exchange.getRequestBody(), Map.class);
				synchronized (Google.class) {
					nextExpiresIn = body.get("expires_in");
				}
				StubServer.json(exchange, 200, body);
			}
			case "GET /stub/grants" -> StubServer.json(exchange, 200, grants);
			default -> StubServer.json(exchange, 404, Map.of("error", "not_found"));
		}
	}

	/**
	 * The user consents at once, with no sign-in or consent page as Google shows.
	 */
	private void authorize(HttpExchange exchange) throws IOException {
		var query = StubServer.query(exchange);
		var redirectUri = query.getOrDefault("redirect_uri", "");
		if (!client.get("client_id").equals(query.get("client_id"))) {
			StubServer.send(exchange, 401, "text/plain", "Error 401: invalid_client".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (!redirectUri.matches("http://(127\\.0\\.0\\.1|localhost)(:\\d+)?/.*")) {
			StubServer.send(exchange, 400, "text/plain", "Error 400: redirect_uri_mismatch".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (!"code".equals(query.get("response_type")) || !"S256".equals(query.get("code_challenge_method"))
				|| query.get("code_challenge") == null || query.get("scope") == null) {
			StubServer.send(exchange, 400, "text/plain", "Error 400: invalid_request".getBytes(StandardCharsets.UTF_8));
			return;
		}
		var scope = Arrays.stream(query.get("scope").split(" ")).map(s -> SCOPES.getOrDefault(s, s)).collect(Collectors.joining(" "));
		var code = "4/" + random();
		// Codes here stay valid until redeemed, unlike Google's short-lived authorization codes.
		codes.put(code, new Grant(redirectUri, query.get("code_challenge"), scope));
		var location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + encode(code)
				+ (query.containsKey("state") ? "&state=" + encode(query.get("state")) : "") + "&scope=" + encode(scope);
		exchange.getResponseHeaders().set("Location", location);
		StubServer.send(exchange, 302, "text/plain", new byte[0]);
	}

	private void token(HttpExchange exchange) throws IOException {
		var form = form(exchange);
		if (!client.get("client_id").equals(form.get("client_id")) || !client.get("client_secret").equals(form.get("client_secret"))) {
			StubServer.json(exchange, 401, error("invalid_client", "The OAuth client was not found."));
			return;
		}
		String refreshToken;
		var body = new LinkedHashMap<String, Object>();
		switch (String.valueOf(form.get("grant_type"))) {
			case "authorization_code" -> {
				var grant = codes.remove(String.valueOf(form.get("code")));
				if (grant == null || !grant.redirectUri().equals(form.get("redirect_uri"))) {
					StubServer.json(exchange, 400, error("invalid_grant", "Malformed auth code."));
					return;
				}
				if (form.get("code_verifier") == null || !grant.challenge().equals(sha256(form.get("code_verifier")))) {
					StubServer.json(exchange, 400, error("invalid_grant", "Invalid code verifier."));
					return;
				}
				// A refresh token comes with every code exchange here. Google gives one only when
				// the request asked for offline access, and the authorize step here ignores
				// access_type.
				refreshToken = "1//" + random();
				refreshTokens.put(refreshToken, grant.scope());
				body.put("refresh_token", refreshToken);
			}
			case "refresh_token" -> {
				refreshToken = form.get("refresh_token");
				if (refreshToken == null || !refreshTokens.containsKey(refreshToken)) {
					StubServer.json(exchange, 400, error("invalid_grant", "Token has been expired or revoked."));
					return;
				}
			}
			default -> {
				StubServer.json(exchange, 400, error("unsupported_grant_type", "Invalid grant_type: " + form.get("grant_type")));
				return;
			}
		}
		grants.merge(form.get("grant_type"), 1, Integer::sum);
		int lifetime;
		synchronized (Google.class) {
			lifetime = nextExpiresIn != null ? nextExpiresIn : expiresIn;
			nextExpiresIn = null;
		}
		var accessToken = "ya29." + random();
		var now = Instant.now();
		accessTokens.put(accessToken, new Access(refreshToken, now.plusSeconds(lifetime)));
		var claims = new LinkedHashMap<String, Object>(Map.of("iss", "https://accounts.google.com", "aud", client.get("client_id"),
				"sub", user.get("sub"), "email", user.get("email"), "name", user.get("name"),
				"iat", now.getEpochSecond(), "exp", now.getEpochSecond() + lifetime));
		body.put("access_token", accessToken);
		body.put("expires_in", lifetime);
		body.put("scope", refreshTokens.get(refreshToken));
		body.put("token_type", "Bearer");
		// The ID token is signed HS256 with the client secret. Google signs its ID tokens RS256
		// with its published keys, so a client that checks the signature against those keys
		// rejects this one.
		body.put("id_token", jwt(claims));
		StubServer.json(exchange, 200, body);
	}

	private void revoke(HttpExchange exchange) throws IOException {
		var token = form(exchange).getOrDefault("token", StubServer.query(exchange).get("token"));
		var access = token == null ? null : accessTokens.remove(token);
		var refreshToken = access != null ? access.refreshToken() : token;
		if (access == null && (token == null || !refreshTokens.containsKey(token))) {
			StubServer.json(exchange, 400, error("invalid_token", "Token expired or revoked"));
			return;
		}
		refreshTokens.remove(refreshToken);
		accessTokens.values().removeIf(a -> a.refreshToken().equals(refreshToken));
		StubServer.json(exchange, 200, Map.of());
	}

	private void userInfo(HttpExchange exchange) throws IOException {
		var authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		var user = user(authorization.startsWith("Bearer ") ? authorization.substring(7) : null);
		if (user == null) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
			StubServer.json(exchange, 401, error("invalid_request", "Invalid Credentials"));
			return;
		}
		var body = new LinkedHashMap<String, Object>(user);
		body.put("email_verified", true);
		StubServer.json(exchange, 200, body);
	}

	private static Map<String, String> error(String error, String description) {
		return Map.of("error", error, "error_description", description);
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (var pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			var parts = pair.split("=", 2);
			if (parts.length == 2) {
				form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String jwt(Map<String, Object> claims) {
		var content = BASE64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
				+ "." + BASE64.encodeToString(StubServer.JSON.writeValueAsBytes(claims));
		try {
			var mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(client.get("client_secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return content + "." + BASE64.encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String sha256(String value) {
		try {
			return BASE64.encodeToString(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.US_ASCII)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String random() {
		var bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		return BASE64.encodeToString(bytes);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
