// Stand-in for Microsoft's, Xbox Live's and Minecraft's sign-in services: one HTTP server on loopback
// answering the same paths. It issues random codes and tokens, remembers whose they are and refuses
// any it did not issue. It also holds the stand-in browser's side: finishing or refusing a sign-in.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Util;

public final class SignInServices {

    private interface Handler {
        /** Returns the status and the JSON body, or sends a reply itself and returns null. */
        Object[] handle(HttpExchange exchange, String body) throws IOException;
    }

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HttpClient BROWSER =
            HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    private final HttpServer server;
    private final long minecraftTokenSeconds;
    /** Every code and token issued, with the player it belongs to. */
    private final Map<String, String> issued = new ConcurrentHashMap<>();
    /** Players whose Microsoft account has no Minecraft profile. */
    public final Set<String> withoutProfile = ConcurrentHashMap.newKeySet();

    private SignInServices(long minecraftTokenSeconds) throws IOException {
        this.minecraftTokenSeconds = minecraftTokenSeconds;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        route("/consumers/oauth2/v2.0/authorize", this::authorize);
        route("/consumers/oauth2/v2.0/token", (exchange, body) -> {
            // The form's client_id and redirect_uri are not checked here, unlike Microsoft's token
            // endpoint, which refuses an authorization code redeemed with a redirect_uri other
            // than the one it was issued for.
            Map<String, String> form = query(body);
            String grant = form.get("grant_type");
            String player = "authorization_code".equals(grant) ? redeem("code", form.get("code"))
                    : "refresh_token".equals(grant) ? redeem("refresh", form.get("refresh_token")) : null;
            if (player == null) {
                boolean known = "authorization_code".equals(grant) || "refresh_token".equals(grant);
                return reply(400, Map.of("error", known ? "invalid_grant" : "unsupported_grant_type"));
            }
            return reply(200, Map.of("token_type", "Bearer", "expires_in", 3600,
                    "access_token", issue("ms", player), "refresh_token", issue("refresh", player)));
        });
        route("/user/authenticate", (exchange, body) -> {
            String ticket = json(body).getAsJsonObject("Properties").get("RpsTicket").getAsString();
            String player = owner("ms", ticket.substring(ticket.indexOf('=') + 1));
            return player == null ? reply(401, Map.of()) : xboxToken("xbl", player, Map.of("uhs", userHash(player)));
        });
        route("/xsts/authorize", (exchange, body) -> {
            // RelyingParty and SandboxId are not read, so the Minecraft login accepts this token
            // whatever was asked for, while Xbox Live issues a token only for the relying party
            // named.
            String token = json(body).getAsJsonObject("Properties").getAsJsonArray("UserTokens").get(0).getAsString();
            String player = owner("xbl", token);
            return player == null ? reply(401, Map.of())
                    : xboxToken("xsts", player, Map.of("uhs", userHash(player), "xid", xuid(player)));
        });
        route("/authentication/login_with_xbox", (exchange, body) -> {
            String identity = json(body).get("identityToken").getAsString();
            String player = owner("xsts", identity.substring(identity.indexOf(';') + 1));
            return player == null ? reply(401, Map.of()) : reply(200, Map.of("token_type", "Bearer",
                    "access_token", issue("mc", player), "expires_in", minecraftTokenSeconds));
        });
        route("/minecraft/profile", (exchange, body) -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String player = auth == null ? null : owner("mc", auth.substring(auth.indexOf(' ') + 1));
            if (player == null) return reply(401, Map.of());
            if (withoutProfile.contains(player)) return reply(404, Map.of("error", "NOT_FOUND"));
            // Only id and name are sent, while Minecraft's profile reply also lists skins and
            // capes.
            return reply(200, Map.of("id", uuid(player).toString().replace("-", ""), "name", player));
        });
        server.start();
    }

    /** Starts the services on 127.0.0.1; Minecraft tokens last this many seconds. */
    public static SignInServices start(long minecraftTokenSeconds) throws IOException {
        return new SignInServices(minecraftTokenSeconds);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The player's UUID: derived from the name. */
    public static UUID uuid(String player) {
        return UUID.nameUUIDFromBytes(("standin-player:" + player).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The stand-in browser, at the sign-in page it was last opened at: signs in as this player, or
     * refuses when the player is null, and follows the redirect. Returns the page it lands on.
     */
    public static String browse(String player) throws IOException, InterruptedException {
        URI opened = Util.getPlatform().lastOpened();
        if (opened == null) throw new IllegalStateException("The browser has not been opened at a sign-in page.");
        URI next = URI.create(opened + (player != null ? "&player=" + enc(player) : "&deny=1"));
        return BROWSER.send(HttpRequest.newBuilder(next).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The sign-in page: redirects to redirect_uri with a code, or with access_denied when refused. */
    private Object[] authorize(HttpExchange exchange, String body) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String player = q.get("player");
        if (player == null && !q.containsKey("deny")) {
            return reply(200, Map.of("page", "Stand-in sign-in page: type signin NAME or deny in the game's console."));
        }
        String result = player != null ? "code=" + issue("code", player)
                : "error=access_denied&error_description=" + enc("The user denied the request.");
        // Any redirect_uri is followed and client_id is never read, while Microsoft redirects only
        // to a URI registered for the client.
        exchange.getResponseHeaders().add("Location", q.get("redirect_uri") + "?" + result + "&state=" + enc(q.get("state")));
        exchange.sendResponseHeaders(302, -1);
        return null;
    }

    private Object[] xboxToken(String kind, String player, Map<String, String> claims) {
        // Only Token and the xui claims are sent, while Xbox Live's replies also carry
        // IssueInstant and NotAfter.
        return reply(200, Map.of("Token", issue(kind, player), "DisplayClaims", Map.of("xui", List.of(claims))));
    }

    private void route(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try (exchange) {
                Object[] reply;
                try {
                    reply = handler.handle(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    reply = reply(400, Map.of("error", "invalid_request"));
                }
                if (reply == null) return;
                byte[] bytes = GSON.toJson(reply[1]).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders((int) reply[0], bytes.length);
                exchange.getResponseBody().write(bytes);
            }
        });
    }

    private static Object[] reply(int status, Object body) {
        return new Object[] {status, body};
    }

    /**
     * Codes and tokens issued here never expire, whatever expires_in reports, while the real
     * services refuse them once their time runs out.
     */
    private String issue(String kind, String player) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String token = kind + "-" + HexFormat.of().formatHex(bytes);
        issued.put(token, player);
        return token;
    }

    /** The player a token of this kind was issued to, or null. */
    private String owner(String kind, String token) {
        return token != null && token.startsWith(kind + "-") ? issued.get(token) : null;
    }

    /** Like owner, for a code or refresh token, which can be used once. */
    private String redeem(String kind, String token) {
        return owner(kind, token) != null ? issued.remove(token) : null;
    }

    private static String userHash(String player) {
        return Integer.toHexString(player.hashCode());
    }

    private static String xuid(String player) {
        return Long.toString(2535400000000000L + Math.floorMod(player.hashCode(), 1_000_000_000L));
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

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
