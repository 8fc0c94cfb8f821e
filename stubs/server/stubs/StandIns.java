// Stands in, inside the test JVM, for every remote service the app talks to: its own vine backend
// (Vines), the ad service's config endpoint and ad server (Ads) and Twitter's OAuth sign-in and
// friendships API (Twitter). One HttpServer on 127.0.0.1 with an ephemeral port; start() points the
// app and twitter4j at it through system properties.
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandIns {
    static final Gson GSON = new Gson();
    private static String base;
    private static Vines vines;
    private static Ads ads;
    private static volatile String held;
    private static volatile CountDownLatch waitedOn = new CountDownLatch(0);
    private static volatile CountDownLatch gate = new CountDownLatch(0);

    private StandIns() {}

    /** Starts the stand-ins once per JVM, points the app's URL properties at them, returns the base URL. */
    public static synchronized String start() {
        if (base != null) return base;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            String b = "http://127.0.0.1:" + s.getAddress().getPort();
            vines = new Vines(b, read("vines.json"));
            ads = new Ads(b, read("adconfig.json"));
            Twitter twitter = new Twitter(b, vines);
            route(s, "/vf/vines/", vines);
            route(s, "/media/", StandIns::media);
            for (String p : new String[] {"/appcfg/", "/getAd", "/track/", "/click"}) route(s, p, ads);
            route(s, "/oauth/", twitter);
            route(s, "/1.1/", twitter);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-ins");
                t.setDaemon(true);
                return t;
            }));
            Thread starter = new Thread(s::start); // the dispatcher thread inherits daemon status from its starter,
            starter.setDaemon(true);                // so the stand-ins never keep a JVM alive
            starter.start();
            starter.join();
            for (String k : new String[] {"vine.backend", "vine.adconfig", "bfio.adserver"}) System.setProperty(k, b);
            System.setProperty("twitter4j.restBaseURL", b + "/1.1/");
            System.setProperty("twitter4j.oauth.requestTokenURL", b + "/oauth/request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", b + "/oauth/authorize");
            System.setProperty("twitter4j.oauth.accessTokenURL", b + "/oauth/access_token");
            System.setProperty("twitter4j.oauth.authenticationURL", b + "/oauth/authenticate");
            return base = b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** How many requests the ad tracking URL of this event got (impression, start, ..., clickTracking; clickThrough = /click). */
    public static int hits(String event) {
        start();
        return ads.hits(event);
    }

    /** Replaces the ad config the ad service serves; null makes it answer 404. */
    public static void adConfig(String json) {
        start();
        ads.config = json;
    }

    /** Makes the app's backend (/vf/vines/...) answer every call with HTTP 500 while true. */
    public static void down(boolean down) {
        start();
        vines.down = down;
    }

    /** Holds every answer whose path and query contain this text, as a slow network would, until release() (20 s at most). */
    public static void hold(String text) {
        start();
        gate = new CountDownLatch(1);
        held = text;
    }

    /** Whether an answer is being held now by the latest hold(); one released before it no longer counts. */
    public static boolean holding() {
        CountDownLatch g = gate;
        return waitedOn == g && g.getCount() > 0;
    }

    public static void release() {
        held = null;
        gate.countDown();
    }

    /** Forgets follows recorded by friendships/create and tracking hits, serves adconfig.json again, brings the backend up. */
    public static void reset() {
        start();
        vines.added.clear();
        vines.down = false;
        ads.reset();
        release();
    }

    static String read(String name) throws IOException {
        Path dir = Path.of("stubs/data");
        String p = System.getProperty("stubs.data");
        if (!Files.isDirectory(dir) && p != null) dir = Path.of(p);
        return Files.readString(dir.resolve(name), UTF_8);
    }

    private static void route(HttpServer s, String path, HttpHandler h) {
        s.createContext(path, x -> {
            try {
                String h0 = held;
                CountDownLatch g = gate;
                if (h0 != null && x.getRequestURI().toString().contains(h0)) {
                    waitedOn = g;
                    g.await(20, TimeUnit.SECONDS);
                }
                h.handle(x);
            } catch (Exception e) {
                try {
                    send(x, 500, "text/plain", String.valueOf(e));
                } catch (IOException | RuntimeException ignored) { // reply already under way
                }
            } finally {
                x.close();
            }
        });
    }

    static void send(HttpExchange x, int code, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body
                : (body instanceof String ? (String) body : GSON.toJson(body)).getBytes(UTF_8);
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
    }

    static void json(HttpExchange x, int code, Object body) throws IOException {
        send(x, code, "application/json; charset=utf-8", body);
    }

    static Map<String, String> params(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    static long num(String s, long dflt) {
        try {
            return s == null || s.isBlank() ? dflt : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(String seed, int len) {
        return HexFormat.of().formatHex(sha256(seed)).substring(0, len);
    }

    /** /media/NAME.png: a 32x32 PNG of one colour picked from NAME; /media/NAME.mp4: placeholder MP4 bytes that hold NAME. */
    private static void media(HttpExchange x) throws IOException {
        String name = x.getRequestURI().getPath().substring("/media/".length());
        if (name.endsWith(".mp4")) {
            byte[] n = name.getBytes(UTF_8);
            send(x, 200, "video/mp4", ByteBuffer.allocate(32 + n.length).putInt(24).put("ftypisom".getBytes(UTF_8))
                    .putInt(0x200).put("isommp42".getBytes(UTF_8)).putInt(8 + n.length).put("free".getBytes(UTF_8)).put(n).array());
        } else if (name.endsWith(".png")) {
            int rgb = 0x305878 ^ (name.hashCode() & 0x3f3f3f), size = 32;
            ByteArrayOutputStream rows = new ByteArrayOutputStream(), z = new ByteArrayOutputStream(), png = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                rows.write(0); // filter type: none
                for (int i = 0; i < size; i++) rows.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                rows.writeTo(d);
            }
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array());
            chunk(png, "IDAT", z.toByteArray());
            chunk(png, "IEND", new byte[0]);
            send(x, 200, "image/png", png.toByteArray());
        } else {
            send(x, 404, "text/plain", "no such media");
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(UTF_8));
        crc.update(data);
        out.write(ByteBuffer.allocate(8).putInt(data.length).put(type.getBytes(UTF_8)).array());
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
