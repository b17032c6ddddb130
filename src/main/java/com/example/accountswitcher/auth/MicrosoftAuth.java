/*
 * Signs a Microsoft account into Minecraft and returns an Account holding the name, UUID, access
 * token, expiry, refresh token and XUID. loginWithBrowser starts a loopback HTTP server on a free
 * port, opens the authorize URL, polls for the redirect's query and trades the code for Microsoft
 * tokens, while refresh trades a stored refresh token instead. Both then pass the Microsoft token
 * response to minecraftAccount, which chains Xbox Live, XSTS, the Minecraft login and the profile
 * request, each step feeding its token to the next. All requests share one HttpClient through
 * send, and a system property can redirect every service host.
 */
package com.example.accountswitcher.auth;

import com.example.accountswitcher.AccountSwitcherMod;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.util.Util;

/**
 * Microsoft sign-in: the browser authorization with a loopback redirect, then Xbox Live, XSTS, the
 * Minecraft login and the profile. Uses the Azure client ID saved by the user; none ships.
 */
public final class MicrosoftAuth {

    /** When set (e.g. {@code http://127.0.0.1:8080}), replaces the scheme and host of all four services. */
    public static final String SERVICES_PROPERTY = "accountswitcher.services";

    /**
     * The same scope string is sent on the authorize URL and on every token request.
     */
    private static final String SCOPE = "XboxLive.signin offline_access";
    /** How long the flow waits for the browser before giving up. */
    private static final long BROWSER_WAIT_MS = 5 * 60_000L;
    /**
     * XErr codes from a refused Xbox Live or XSTS reply; xbox() compares against them to pick a
     * specific message, and any other code is shown as a number.
     */
    private static final long XERR_NO_XBOX_PROFILE = 2148916233L;
    private static final long XERR_CHILD_ACCOUNT = 2148916238L;

    private static final Gson GSON = new Gson();
    /**
     * Connections time out after 15 seconds, and send adds a 30-second timeout to each request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();

    private MicrosoftAuth() {}

    /**
     * Kept as plain text in the Fabric config folder, separate from the accounts file.
     */
    private static Path clientIdFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("account-switcher-client-id.txt");
    }

    /** The saved Azure application (client) ID, or null when none is saved. */
    public static String clientId() {
        Path file = clientIdFile();
        if (!Files.exists(file)) return null;
        try {
            // Surrounding whitespace is trimmed, so a file holding only blanks or a newline counts
            // as no ID.
            String id = Files.readString(file).trim();
            return id.isEmpty() ? null : id;
        } catch (IOException e) {
            AccountSwitcherMod.LOGGER.error("Failed to read the Azure client ID", e);
            return null;
        }
    }

    /**
     * Writes the ID exactly as given, creating the config folder first; AzureSetupScreen trims it
     * and checks its GUID form before calling.
     */
    public static void saveClientId(String id) throws IOException {
        Path file = clientIdFile();
        Files.createDirectories(file.getParent());
        Files.writeString(file, id);
    }

    private static String requireClientId() {
        String id = clientId();
        if (id == null) {
            // The message names the button the user clicks to set an ID; the sign-in test clicks a
            // button with this same label after this failure.
            throw new IllegalStateException("No Azure client ID is set. Click \"Use custom Azure ID\u2026\" "
                    + "and enter the client ID of your own Azure app.");
        }
        return id;
    }

    public static Account loginWithBrowser(Consumer<String> onUrl, Consumer<String> progress,
                                           BooleanSupplier cancelled) throws Exception {
        String clientId = requireClientId();
        // Sent on the authorize URL; the callback must return the same value, so a reply meant for
        // another sign-in is refused.
        String state = UUID.randomUUID().toString();
        CompletableFuture<Map<String, String>> reply = new CompletableFuture<>();
        // Port 0 lets the system pick a free port on the loopback address; the redirect URI is
        // built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Any request to /callback gets the fixed page and hands its decoded query to the waiting
        // flow; replies after the first leave the already completed future unchanged.
        server.createContext("/callback", exchange -> {
            byte[] page = "Sign-in finished. You can close this tab and return to the game."
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            // Completed after the page is sent, since the server stops as soon as the flow goes on.
            reply.complete(query(exchange.getRequestURI().getRawQuery()));
        });
        server.start();
        try {
            // For example, bound port 53712 gives a callback on localhost:53712; the same string
            // is sent again in the token exchange, where OAuth requires it to equal the one on the
            // authorize URL.
            String redirect = "http://localhost:" + server.getAddress().getPort() + "/callback";
            String url = service("login.microsoftonline.com") + "/consumers/oauth2/v2.0/authorize?client_id="
                    + enc(clientId) + "&response_type=code&scope=" + enc(SCOPE) + "&redirect_uri=" + enc(redirect)
                    + "&state=" + state + "&prompt=select_account";
            // The caller receives the URL before the browser is asked to open it.
            onUrl.accept(url);
            progress.accept("Opening the browser\u2026");
            Util.getPlatform().openUri(URI.create(url));
            progress.accept("Waiting for the sign-in in the browser\u2026");
            // Blocks this thread until the callback arrives, the cancel flag is set or five
            // minutes pass; cancellation and timeout leave as exceptions, and the finally block
            // still stops the server.
            Map<String, String> params = await(reply, cancelled);
            // State is checked before the error field, so a reply with a foreign state is reported
            // as a mismatch even when it carries an error.
            if (!state.equals(params.get("state"))) {
                throw new IOException("The browser's reply doesn't belong to this sign-in (state mismatch). Try again.");
            }
            // access_denied gets its own message; any other error shows error_description, falling
            // back to the error code.
            if (params.containsKey("error")) {
                throw new IOException("access_denied".equals(params.get("error"))
                        ? "The sign-in was denied or cancelled in the browser."
                        : "Microsoft sign-in failed: " + params.getOrDefault("error_description", params.get("error")));
            }
            progress.accept("Exchanging the sign-in code\u2026");
            // A missing code is sent as an empty value, so the refusal comes back through
            // microsoftToken's error path.
            JsonObject token = microsoftToken(clientId, "grant_type=authorization_code&code="
                    + enc(params.getOrDefault("code", "")) + "&redirect_uri=" + enc(redirect));
            return minecraftAccount(token, progress);
        } finally {
            // Stopping with no delay frees the port whether the sign-in succeeded, failed or was
            // cancelled.
            server.stop(0);
        }
    }

    /** Signs in again from the stored refresh token and returns the new account. */
    public static Account refresh(Account account, Consumer<String> progress) throws Exception {
        String clientId = requireClientId();
        progress.accept("Refreshing the Microsoft sign-in\u2026");
        // Uses the client ID saved now, not one kept with the account.
        JsonObject token = microsoftToken(clientId, "grant_type=refresh_token&refresh_token=" + enc(account.refreshToken));
        return minecraftAccount(token, progress);
    }

    private static Map<String, String> await(CompletableFuture<Map<String, String>> reply,
                                             BooleanSupplier cancelled) throws Exception {
        // The deadline is fixed once; polling in 250 ms slices means a cancel is noticed within
        // about a quarter second.
        long deadline = System.currentTimeMillis() + BROWSER_WAIT_MS;
        while (true) {
            if (cancelled.getAsBoolean()) throw new CancellationException("Sign-in cancelled.");
            if (System.currentTimeMillis() > deadline) {
                throw new TimeoutException("No sign-in came back from the browser within 5 minutes. Try again.");
            }
            try {
                return reply.get(250, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // Still waiting: poll the cancel flag again.
            }
        }
    }

    /**
     * client_id and scope are added here so both grant types share them; grant supplies the
     * remaining form fields.
     */
    private static JsonObject microsoftToken(String clientId, String grant) throws IOException, InterruptedException {
        HttpResponse<String> res = send(HttpRequest.newBuilder(
                        URI.create(service("login.microsoftonline.com") + "/consumers/oauth2/v2.0/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(
                        "client_id=" + enc(clientId) + "&scope=" + enc(SCOPE) + "&" + grant)));
        JsonObject body = json(res);
        // Only HTTP 200 counts as success; otherwise the body's error field is used, or the status
        // when the body has none or isn't JSON, since json() then gives an empty object.
        if (res.statusCode() == 200) return body;
        String error = body.has("error") ? body.get("error").getAsString() : "HTTP " + res.statusCode();
        throw new IOException("invalid_grant".equals(error)
                ? "Microsoft no longer accepts this sign-in (invalid_grant). Sign in again."
                : "Microsoft refused the sign-in: " + error);
    }

    /** Xbox Live, XSTS, the Minecraft login and the profile, from a Microsoft token response. */
    private static Account minecraftAccount(JsonObject microsoft, Consumer<String> progress)
            throws IOException, InterruptedException {
        progress.accept("Signing in to Xbox Live\u2026");
        // The Microsoft access token goes in as the RPS ticket with the d= prefix; the returned
        // Token feeds the XSTS request.
        JsonObject xbl = xbox(service("user.auth.xboxlive.com") + "/user/authenticate", Map.of(
                "Properties", Map.of("AuthMethod", "RPS", "SiteName", "user.auth.xboxlive.com",
                        "RpsTicket", "d=" + microsoft.get("access_token").getAsString()),
                "RelyingParty", "http://auth.xboxlive.com", "TokenType", "JWT"));

        progress.accept("Getting an XSTS token\u2026");
        // The XSTS token is requested for the Minecraft services relying party; its Token and its
        // first xui claim together form the identity token below.
        JsonObject xsts = xbox(service("xsts.auth.xboxlive.com") + "/xsts/authorize", Map.of(
                "Properties", Map.of("SandboxId", "RETAIL", "UserTokens", List.of(xbl.get("Token").getAsString())),
                "RelyingParty", "rp://api.minecraftservices.com/", "TokenType", "JWT"));
        // Only the first xui entry is read: its uhs goes into the identity token and its xid
        // becomes the account's XUID.
        JsonObject claims = xsts.getAsJsonObject("DisplayClaims").getAsJsonArray("xui").get(0).getAsJsonObject();

        progress.accept("Signing in to Minecraft\u2026");
        HttpResponse<String> res = send(jsonPost(service("api.minecraftservices.com") + "/authentication/login_with_xbox",
                Map.of("identityToken", "XBL3.0 x=" + claims.get("uhs").getAsString() + ";" + xsts.get("Token").getAsString())));
        if (res.statusCode() != 200) throw new IOException("Minecraft refused the Xbox sign-in (HTTP " + res.statusCode() + ").");
        JsonObject login = json(res);
        String accessToken = login.get("access_token").getAsString();

        progress.accept("Loading the Minecraft profile\u2026");
        res = send(HttpRequest.newBuilder(URI.create(service("api.minecraftservices.com") + "/minecraft/profile"))
                .header("Authorization", "Bearer " + accessToken).GET());
        // 404 gets the no-profile message; every other non-200 status gets the generic one below.
        if (res.statusCode() == 404) {
            throw new IOException("This Microsoft account has no Minecraft profile: it doesn't own the game, "
                    + "or its profile name isn't set yet.");
        }
        if (res.statusCode() != 200) throw new IOException("Couldn't load the Minecraft profile (HTTP " + res.statusCode() + ").");
        JsonObject profile = json(res);

        Account account = new Account();
        account.type = Account.Type.MICROSOFT;
        account.username = profile.get("name").getAsString();
        // The profile id comes without dashes; the regex splits its 32 characters into 8-4-4-4-12
        // groups so UUID.fromString accepts it, e.g. 0123456789abcdef0123456789abcdef becomes
        // 01234567-89ab-cdef-0123-456789abcdef.
        account.uuid = UUID.fromString(profile.get("id").getAsString()
                .replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
        account.accessToken = accessToken;
        // Counted from now by the login's expires_in seconds, e.g. 86400 gives one day from this
        // moment.
        account.expiresAt = Instant.now().plusSeconds(login.get("expires_in").getAsLong());
        // Null when the Microsoft token response has no refresh_token.
        account.refreshToken = microsoft.has("refresh_token") ? microsoft.get("refresh_token").getAsString() : null;
        account.xuid = claims.has("xid") ? claims.get("xid").getAsString() : null;
        progress.accept("Signed in as " + account.username + ".");
        return account;
    }

    /**
     * Shared by the Xbox Live and XSTS steps: body is serialized to JSON, and a non-200 reply
     * becomes a message chosen by its XErr.
     */
    private static JsonObject xbox(String url, Object body) throws IOException, InterruptedException {
        HttpResponse<String> res = send(jsonPost(url, body));
        JsonObject json = json(res);
        if (res.statusCode() == 200) return json;
        // 0 stands for no XErr, so the message falls back to the HTTP status.
        long xerr = json.has("XErr") ? json.get("XErr").getAsLong() : 0;
        throw new IOException(xerr == XERR_NO_XBOX_PROFILE
                ? "This Microsoft account has no Xbox profile yet. Sign in once at xbox.com to create one, then try again."
                : xerr == XERR_CHILD_ACCOUNT
                ? "This is a child account: an adult must add it to a Microsoft family before it can play."
                : "Xbox Live refused the sign-in (" + (xerr != 0 ? "XErr " + xerr : "HTTP " + res.statusCode()) + ").");
    }

    private static HttpRequest.Builder jsonPost(String url, Object body) {
        return HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        // The body is always read as a string, whatever the status, so callers can inspect error
        // replies too.
        return HTTP.send(request.timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Never throws: an empty, non-object or unparsable body gives an empty JsonObject, so the
     * callers' has() checks fall through to their defaults.
     */
    private static JsonObject json(HttpResponse<String> res) {
        try {
            JsonElement body = JsonParser.parseString(res.body());
            return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String service(String host) {
        String override = System.getProperty(SERVICES_PROPERTY);
        // The override replaces scheme and host for every service at once and callers append the
        // path, so all four services end up on the same base.
        return override != null ? override : "https://" + host;
    }

    private static String enc(String value) {
        // Form encoding: spaces become +, so the scope encodes as XboxLive.signin+offline_access.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Splits a raw query on & and decodes each name and value; a pair with no = or an empty name
     * is skipped, a later duplicate name overwrites an earlier one, and null gives an empty map.
     */
    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
