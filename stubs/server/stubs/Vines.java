// Stands in for the app's own backend (/vf/vines/...): the vine feed, search, near-me, friends
// feed, detail, trends and location, all computed from stubs/data/vines.json. Every request must
// carry the app's signature (timestamp + access_key); the friends feed also sees the follows that
// the Twitter stand-in records.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

final class Vines implements HttpHandler {
    record Vine(long id, JsonObject src, long userId, double lat, double lng, String lang, LocalDateTime at,
                Set<String> words, List<String> tags) {}

    private static final DateTimeFormatter APP_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Pattern TAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");
    private final String base, appKey;
    final JsonObject viewer, place;
    final Map<Long, JsonObject> users = new HashMap<>();
    private final List<Vine> all = new ArrayList<>();
    private final Map<Long, Set<Long>> fileFollows = new HashMap<>();
    final Map<Long, Set<Long>> added = new ConcurrentHashMap<>();
    volatile boolean down; // StandIns.down: every call answers 500, as a backend that has failed

    Vines(String base, String json) {
        JsonObject d = JsonParser.parseString(json).getAsJsonObject();
        this.base = base;
        appKey = d.get("app_key").getAsString();
        viewer = d.getAsJsonObject("viewer");
        place = d.getAsJsonObject("place");
        users.put(viewer.get("id").getAsLong(), viewer);
        for (JsonElement u : d.getAsJsonArray("users")) users.put(u.getAsJsonObject().get("id").getAsLong(), u.getAsJsonObject());
        for (Map.Entry<String, JsonElement> f : d.getAsJsonObject("follows").entrySet()) {
            Set<Long> ids = new HashSet<>();
            f.getValue().getAsJsonArray().forEach(e -> ids.add(e.getAsLong()));
            fileFollows.put(Long.parseLong(f.getKey()), ids);
        }
        for (JsonElement e : d.getAsJsonArray("vines")) {
            JsonObject v = e.getAsJsonObject();
            String text = v.get("text").getAsString();
            List<String> tags = new ArrayList<>();
            for (Matcher m = TAG.matcher(text); m.find(); ) tags.add(m.group(1).toLowerCase(Locale.ROOT));
            all.add(new Vine(v.get("id").getAsLong(), v, v.get("from_user_id").getAsLong(), dbl(v, "lat"), dbl(v, "lng"),
                    str(v, "lang"), LocalDateTime.parse(v.get("created_at").getAsString()), words(text), tags));
        }
        all.sort(Comparator.comparing(Vine::at).reversed());
    }

    long viewerId() {
        return viewer.get("id").getAsLong();
    }

    /** Whom this user follows: the data file's follows plus those recorded through friendships/create. */
    Set<Long> following(long user) {
        Set<Long> s = new HashSet<>(fileFollows.getOrDefault(user, Set.of()));
        s.addAll(added.getOrDefault(user, Set.of()));
        return s;
    }

    void follow(long user, long target) {
        added.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet()).add(target);
    }

    int followers(long user) {
        return (int) users.keySet().stream().filter(u -> following(u).contains(user)).count();
    }

    int posts(long user) {
        return (int) all.stream().filter(v -> v.userId == user).count();
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        if (down) {
            StandIns.send(x, 500, "text/plain", "backend down");
            return;
        }
        String q = x.getRequestURI().getRawQuery();
        if (!signed(q)) {
            StandIns.send(x, 403, "text/plain", "missing or wrong access_key");
            return;
        }
        Map<String, String> p = StandIns.params(q);
        switch (x.getRequestURI().getPath().substring("/vf/vines/".length())) {
            case "get" -> {
                int rpp = (int) StandIns.num(p.get("rpp"), 30), pn = (int) Math.max(1, StandIns.num(p.get("pn"), 1));
                feed(x, all, (long) (pn - 1) * Math.max(rpp, 1), Math.max(rpp, 1));
            }
            case "search_v2" -> {
                Set<String> w = words(p.getOrDefault("query", ""));
                String lang = p.getOrDefault("lang", "").trim();
                long max = StandIns.num(p.get("maxID"), Long.MAX_VALUE);
                feed(x, select(v -> v.words.containsAll(w) && (lang.isEmpty() || lang.equalsIgnoreCase(v.lang)) && v.id < max), 0, 30);
            }
            case "near_v2" -> {
                double lat = dbl(p.get("lat"), place.get("latitude").getAsDouble());
                double lng = dbl(p.get("lng"), place.get("longitude").getAsDouble()), r = dbl(p.get("radius"), 500);
                feed(x, select(v -> miles(lat, lng, v.lat, v.lng) <= r), 0, Integer.MAX_VALUE);
            }
            case "friends" -> {
                Set<Long> f = following(StandIns.num(p.get("user_id"), -1));
                feed(x, select(v -> f.contains(v.userId)), 0, Integer.MAX_VALUE);
            }
            case "detail" -> {
                long id = StandIns.num(p.get("id"), -1);
                Vine v = all.stream().filter(e -> e.id == id).findFirst().orElse(null);
                if (v == null) {
                    StandIns.json(x, 404, Map.of("error", "no such vine"));
                    return;
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", v.id);
                m.put("videoURL", base + "/media/" + v.id + ".mp4");
                m.put("videoImage", base + "/media/" + v.id + ".png");
                m.put("description", str(v.src, "description"));
                StandIns.json(x, 200, m);
            }
            case "trends" -> {
                Map<String, Integer> count = new HashMap<>();
                all.forEach(v -> v.tags.forEach(t -> count.merge(t, 1, Integer::sum)));
                StandIns.json(x, 200, Map.of("entries", count.entrySet().stream()
                        .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                        .limit(10).map(e -> Map.of("tag", "#" + e.getKey())).toList()));
            }
            case "location" -> StandIns.json(x, 200, place);
            default -> StandIns.json(x, 404, Map.of("error", "no such call"));
        }
    }

    /** The signed text is the raw query up to "&access_key="; the key is URL-encoded Base64(SHA-256(app_key + text)). */
    private boolean signed(String q) {
        int i = q == null ? -1 : q.indexOf("&access_key=");
        if (i < 0) return false;
        int end = q.indexOf('&', i + 12);
        String got = URLDecoder.decode(end < 0 ? q.substring(i + 12) : q.substring(i + 12, end), UTF_8);
        String want = Base64.getEncoder().encodeToString(StandIns.sha256(appKey + q.substring(0, i)));
        return MessageDigest.isEqual(want.getBytes(UTF_8), got.getBytes(UTF_8));
    }

    private List<Vine> select(Predicate<Vine> p) {
        return all.stream().filter(p).toList();
    }

    private void feed(HttpExchange x, List<Vine> list, long from, int n) throws IOException {
        int a = (int) Math.min(from, list.size()), b = (int) Math.min(list.size(), a + (long) n);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("entries", list.subList(a, b).stream().map(this::entry).toList());
        m.put("total", list.size());
        m.put("limitReached", false);
        StandIns.json(x, 200, m);
    }

    private Map<String, Object> entry(Vine v) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("id", v.id);
        for (String k : new String[] {"text", "description"}) e.put(k, str(v.src, k));
        e.put("sourceURL", base + "/v/" + v.id);
        for (String k : new String[] {"from_user", "from_user_name"}) e.put(k, str(v.src, k));
        e.put("from_user_id", v.userId);
        e.put("profile_image_url", base + "/media/u" + v.userId + ".png");
        e.put("location", str(v.src, "location"));
        e.put("created_at", APP_DATE.format(v.at));
        return e;
    }

    /** Lower-case words of a text; '#' and punctuation separate words, so "#Cute!" gives "cute". */
    static Set<String> words(String s) {
        return Arrays.stream(s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}_]+")).filter(w -> !w.isEmpty()).collect(Collectors.toSet());
    }

    /** Great-circle distance in miles. */
    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static double dbl(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsDouble() : Double.NaN;
    }

    private static double dbl(String s, double dflt) {
        try {
            return s == null || s.isBlank() ? dflt : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
