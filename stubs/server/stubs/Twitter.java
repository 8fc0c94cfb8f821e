// Stands in for Twitter as the app uses it through twitter4j 4.0.7: the OAuth 1.0a sign-in
// (request token, the authorize page answered as an approving user, access token) and
// POST 1.1/friendships/create.json, whose follows the backend's friends feed then sees.
// Signatures are not checked. Access tokens are derived from the user id, so they stay valid
// across runs; only the data file's viewer can sign in.
package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

final class Twitter implements HttpHandler {
    private static final DateTimeFormatter TWITTER_DATE = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private final String base;
    private final Vines data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> callbacks = new ConcurrentHashMap<>(), verifiers = new ConcurrentHashMap<>();

    Twitter(String base, Vines data) {
        this.base = base;
        this.data = data;
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        // twitter4j puts oauth_callback/oauth_verifier in the form body or header, user_id in the query
        Map<String, String> p = StandIns.params(x.getRequestURI().getRawQuery());
        p.putAll(StandIns.params(new String(x.getRequestBody().readAllBytes(), UTF_8)));
        String h = x.getRequestHeaders().getFirst("Authorization");
        if (h != null) for (Matcher m = OAUTH_PARAM.matcher(h); m.find(); ) p.put(m.group(1), URLDecoder.decode(m.group(2), UTF_8));
        switch (x.getRequestURI().getPath()) {
            case "/oauth/request_token" -> {
                String rt = "rt" + randomHex(8);
                // A request with no oauth_callback is treated as oob here, whereas Twitter
                // requires oauth_callback on request_token.
                callbacks.put(rt, p.getOrDefault("oauth_callback", "oob"));
                StandIns.send(x, 200, "text/plain", "oauth_token=" + rt + "&oauth_token_secret=" + randomHex(16) + "&oauth_callback_confirmed=true");
            }
            case "/oauth/authorize", "/oauth/authenticate" -> authorize(x, p);
            case "/oauth/access_token" -> {
                String rt = p.getOrDefault("oauth_token", ""), v = p.get("oauth_verifier");
                if (v == null || !verifiers.remove(rt, v)) {
                    StandIns.send(x, 401, "text/plain", "Invalid request token or verifier.");
                    return;
                }
                callbacks.remove(rt);
                long id = data.viewerId();
                StandIns.send(x, 200, "text/plain", "oauth_token=" + token(id) + "&oauth_token_secret=" + StandIns.hex("secret:" + id, 40)
                        + "&user_id=" + id + "&screen_name=" + data.viewer.get("screen_name").getAsString());
            }
            // Any HTTP method reaches this case, whereas Twitter's endpoint accepts only POST.
            case "/1.1/friendships/create.json" -> {
                Long me = userOf(p.get("oauth_token"));
                if (me == null) {
                    error(x, 401, 89, "Invalid or expired token.");
                    return;
                }
                Long id = p.containsKey("user_id") ? Long.valueOf(StandIns.num(p.get("user_id"), -1))
                        : data.users.values().stream().filter(u -> u.get("screen_name").getAsString().equalsIgnoreCase(p.get("screen_name")))
                            .map(u -> u.get("id").getAsLong()).findFirst().orElse(-1L);
                JsonObject u = data.users.get(id);
                if (u == null) {
                    error(x, 404, 108, "Cannot find specified user.");
                    return;
                }
                // A user following themself is recorded and answered with 200 here, whereas
                // Twitter refuses such a follow with an error.
                data.follow(me, id);
                StandIns.json(x, 200, user(id, u));
            }
            default -> error(x, 404, 34, "Sorry, that page does not exist.");
        }
    }

    /** Answers as a person approving the app would (or refusing it, when the URL has deny=1). */
    private void authorize(HttpExchange x, Map<String, String> p) throws IOException {
        String rt = p.getOrDefault("oauth_token", ""), cb = callbacks.get(rt), v = randomHex(10);
        if (cb == null) {
            StandIns.send(x, 401, "text/html; charset=utf-8", "<p>This request token is unknown or used up.</p>");
            return;
        }
        boolean deny = p.containsKey("deny");
        if (deny) callbacks.remove(rt);
        else verifiers.put(rt, v);
        if ("oob".equals(cb)) {
            StandIns.send(x, 200, "text/html; charset=utf-8", deny ? "<p>Access denied.</p>" : "<p>PIN: <code>" + v + "</code></p>");
            return;
        }
        String to = cb + (cb.contains("?") ? "&" : "?") + (deny ? "denied=" + rt : "oauth_token=" + rt + "&oauth_verifier=" + v);
        x.getResponseHeaders().set("Location", to);
        StandIns.send(x, 302, "text/html; charset=utf-8", "<a href=\"" + to + "\">Continue</a>");
    }

    private Map<String, Object> user(long id, JsonObject u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("id_str", Long.toString(id));
        m.put("name", u.get("name").getAsString());
        m.put("screen_name", u.get("screen_name").getAsString());
        m.put("profile_image_url", base + "/media/u" + id + ".png");
        m.put("profile_image_url_https", base + "/media/u" + id + ".png");
        m.put("created_at", TWITTER_DATE.format(LocalDateTime.parse(u.get("created_at").getAsString()).atOffset(ZoneOffset.UTC)));
        m.put("followers_count", data.followers(id));
        m.put("friends_count", data.following(id).size());
        m.put("statuses_count", data.posts(id));
        // favourites_count, listed_count, protected and verified are fixed values, and the object
        // leaves out fields such as description and location, unlike Twitter's user object, which
        // reports the account's own values.
        m.put("favourites_count", 0);
        m.put("listed_count", 0);
        m.put("protected", false);
        m.put("verified", false);
        m.put("following", true);
        return m;
    }

    private static void error(HttpExchange x, int status, int code, String message) throws IOException {
        StandIns.json(x, status, Map.of("errors", List.of(Map.of("code", code, "message", message))));
    }

    private static String token(long id) {
        return id + "-" + StandIns.hex("token:" + id, 32);
    }

    private Long userOf(String token) {
        try {
            long id = Long.parseLong(token.substring(0, token.indexOf('-')));
            return data.users.containsKey(id) && token.equals(token(id)) ? id : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
