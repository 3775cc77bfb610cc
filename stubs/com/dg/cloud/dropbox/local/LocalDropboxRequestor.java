// Stand-in for the Dropbox API v2 service and its OAuth2 token endpoint (no Dropbox server can be reached here).
package com.dg.cloud.dropbox.local;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Answers the HTTP requests of the Dropbox SDK on a folder of this machine, through the SDK's own
 * extension point (DbxRequestConfig.Builder.withHttpRequestor). Used when the system property
 * "dropbox.local.root" names the folder; a Dropbox path "/a/b" is the file "a/b" under it.
 * Serves files/upload, files/download, files/list_folder, users/get_current_account and
 * oauth2/token (PKCE code and refresh token). The account is the local user. An access token holds
 * its expiry time; another token is refused as invalid, an old one as expired.
 */
public class LocalDropboxRequestor extends HttpRequestor {

	public static final String ROOT_PROPERTY = "dropbox.local.root";
	private static final long TOKEN_LIFETIME_SECONDS = 4 * 60 * 60;
	private static final String ACCESS_TOKEN_PREFIX = "sl.local.";
	private static final String REFRESH_TOKEN_PREFIX = "rt.local.";
	private static final String CODE_PREFIX = "code.local.";
	private static final Gson GSON = new Gson();

	private final File root;
	private final String uid;
	private final String accountId;

	public LocalDropboxRequestor(File root) {
		this.root = root;
		this.uid = String.valueOf(root.getAbsolutePath().hashCode() & 0x7fffffffL);
		this.accountId = String.format(Locale.ROOT, "dbid:%035d", Long.parseLong(uid));
	}

	public static boolean isOn() {
		return System.getProperty(ROOT_PROPERTY) != null;
	}

	/**
	 * Adds the stand-in to the builder when the setting names a folder; otherwise returns it as it is.
	 */
	public static DbxRequestConfig.Builder use(DbxRequestConfig.Builder builder) {
		String root = System.getProperty(ROOT_PROPERTY);
		return root == null ? builder : builder.withHttpRequestor(new LocalDropboxRequestor(new File(root)));
	}

	/**
	 * The folder owner's consent: an authorization code bound to the PKCE code challenge.
	 */
	public static String authorize(String codeChallenge) {
		return CODE_PREFIX + codeChallenge;
	}

	@Override
	public Response doGet(String url, Iterable<Header> headers) throws IOException {
		throw new IOException("Not served here: GET " + url);
	}

	@Override
	public Uploader startPut(String url, Iterable<Header> headers) {
		return startPost(url, headers);
	}

	@Override
	public Uploader startPost(final String url, final Iterable<Header> headers) {
		return new Uploader() {
			private final ByteArrayOutputStream body = new ByteArrayOutputStream();

			@Override
			public OutputStream getBody() {
				return body;
			}

			@Override
			public void close() {
			}

			@Override
			public void abort() {
			}

			@Override
			public Response finish() throws IOException {
				Map<String, String> headerMap = new HashMap<>();
				for (Header header : headers) {
					headerMap.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue());
				}
				return answer(URI.create(url).getPath(), headerMap, body.toByteArray());
			}
		};
	}

	private Response answer(String endpoint, Map<String, String> headers, byte[] body) throws IOException {
		if (endpoint.equals("/oauth2/token")) {
			return token(new String(body, StandardCharsets.UTF_8));
		}
		String authorization = headers.get("authorization");
		String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
		if (!token.matches(Pattern.quote(ACCESS_TOKEN_PREFIX) + "[0-9]{1,18}")) {
			return json(401, obj("error_summary", "invalid_access_token/", "error", obj(".tag", "invalid_access_token")));
		}
		if (Long.parseLong(token.substring(ACCESS_TOKEN_PREFIX.length())) < System.currentTimeMillis()) {
			return json(401, obj("error_summary", "expired_access_token/", "error", obj(".tag", "expired_access_token")));
		}
		switch (endpoint) {
			case "/2/users/get_current_account":
				return json(200, account());
			case "/2/files/list_folder": {
				// Only "path" is read from the argument, so "recursive" and any other options are
				// ignored in this stub, unlike Dropbox, which also lists subfolders when recursive
				// is true.
				File folder = file(arg(new String(body, StandardCharsets.UTF_8)));
				File[] files = folder.listFiles();
				if (files == null) {
					return notFound();
				}
				JsonArray entries = new JsonArray();
				for (File file : files) {
					entries.add(metadata(file));
				}
				// Every entry comes back in one answer with has_more false and a fixed cursor,
				// whereas Dropbox splits a large folder over several pages.
				return json(200, obj("entries", entries, "cursor", "local", "has_more", false));
			}
			case "/2/files/upload": {
				// The write mode in the argument is ignored and an existing file is always
				// overwritten, unlike Dropbox, whose default "add" mode reports a conflict
				// instead.
				File file = file(arg(headers.get("dropbox-api-arg")));
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					out.write(body);
				}
				return json(200, metadata(file));
			}
			case "/2/files/download": {
				File file = file(arg(headers.get("dropbox-api-arg")));
				if (!file.isFile()) {
					return notFound();
				}
				Map<String, List<String>> responseHeaders = new HashMap<>();
				responseHeaders.put("dropbox-api-result", Collections.singletonList(metadata(file).toString()));
				responseHeaders.put("Content-Type", Collections.singletonList("application/octet-stream"));
				return new Response(200, new FileInputStream(file), responseHeaders);
			}
			default:
				return new Response(400, stream("Unknown API function: " + endpoint), Collections.emptyMap());
		}
	}

	/**
	 * Grants an access token for a PKCE code whose verifier matches, or for a refresh token.
	 */
	private Response token(String form) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : form.split("&")) {
			String[] keyValue = pair.split("=", 2);
			params.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
		}
		String accessToken = ACCESS_TOKEN_PREFIX + (System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);
		String grantType = params.get("grant_type");
		// client_id is never checked and the same code can be exchanged any number of times,
		// unlike Dropbox, where a code is used once and is bound to one app.
		if ("authorization_code".equals(grantType) && (CODE_PREFIX + challenge(params.get("code_verifier"))).equals(params.get("code"))) {
			return json(200, obj("access_token", accessToken, "token_type", "bearer", "expires_in", TOKEN_LIFETIME_SECONDS,
					"refresh_token", REFRESH_TOKEN_PREFIX + accountId, "uid", uid, "account_id", accountId));
		}
		if ("refresh_token".equals(grantType) && (REFRESH_TOKEN_PREFIX + accountId).equals(params.get("refresh_token"))) {
			return json(200, obj("access_token", accessToken, "token_type", "bearer", "expires_in", TOKEN_LIFETIME_SECONDS));
		}
		return json(400, obj("error", "invalid_grant", "error_description", "code or refresh token is not valid"));
	}

	private static String challenge(String codeVerifier) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private JsonObject account() {
		String user = System.getProperty("user.name");
		JsonObject name = obj("given_name", user, "surname", "", "familiar_name", user, "display_name", user,
				"abbreviated_name", user.substring(0, 1).toUpperCase(Locale.ROOT));
		return obj("account_id", accountId, "name", name, "email", user + "@localhost", "email_verified", true,
				"disabled", false, "locale", "en", "referral_link", "", "is_paired", false,
				"account_type", obj(".tag", "basic"),
				"root_info", obj(".tag", "user", "root_namespace_id", uid, "home_namespace_id", uid));
	}

	private JsonObject metadata(File file) {
		String path = "/" + root.toURI().relativize(file.toURI()).getPath().replaceFirst("/$", "");
		String id = "id:" + (path.hashCode() & 0x7fffffffL);
		if (file.isDirectory()) {
			return obj(".tag", "folder", "name", file.getName(), "id", id, "path_lower", path.toLowerCase(Locale.ROOT), "path_display", path);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String modified = format.format(new Date(file.lastModified()));
		return obj(".tag", "file", "name", file.getName(), "id", id, "client_modified", modified, "server_modified", modified,
				"rev", String.format(Locale.ROOT, "%09x", file.lastModified()), "size", file.length(),
				"path_lower", path.toLowerCase(Locale.ROOT), "path_display", path, "is_downloadable", true);
	}

	private File file(String dropboxPath) {
		return new File(root, dropboxPath);
	}

	private static String arg(String json) {
		return JsonParser.parseString(json).getAsJsonObject().get("path").getAsString();
	}

	private static Response notFound() {
		return json(409, obj("error_summary", "path/not_found/", "error", obj(".tag", "path", "path", obj(".tag", "not_found"))));
	}

	private static JsonObject obj(Object... keysAndValues) {
		JsonObject object = new JsonObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			Object value = keysAndValues[i + 1];
			object.add((String) keysAndValues[i], value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
		}
		return object;
	}

	private static Response json(int status, JsonObject body) {
		return new Response(status, stream(body.toString()),
				Collections.singletonMap("Content-Type", Collections.singletonList("application/json")));
	}

	private static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}
}
