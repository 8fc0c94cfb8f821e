// Stands in for the ad service: its config endpoint (/appcfg/client/api/get_adConfig, serving
// stubs/data/adconfig.json or what a test set), the ad SDK's ad server (/getAd, which knows the
// app/site ids of that file) and the tracking and click-through URLs its ads carry, counting hits.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Ads implements HttpHandler {
    private static final String[] EVENTS = {"Impression", "Start", "FirstQuartile", "MidPoint", "ThirdQuartile", "Complete", "ClickTracking"};
    private final String base, file;
    private final Set<String> known = new HashSet<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    volatile String config;

    Ads(String base, String file) {
        this.base = base;
        this.file = config = file;
        for (JsonElement e : JsonParser.parseString(file).getAsJsonObject().getAsJsonArray("sites")) {
            JsonObject s = e.getAsJsonObject();
            known.add(s.get("bfio_appId").getAsString() + "\n" + s.get("site_key").getAsString());
        }
    }

    int hits(String event) {
        return hits.getOrDefault(event, 0);
    }

    void reset() {
        hits.clear();
        config = file;
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), c = config;
        Map<String, String> p = StandIns.params(x.getRequestURI().getRawQuery());
        if (path.equals("/appcfg/client/api/get_adConfig")) {
            if (c == null) StandIns.send(x, 404, "text/plain", "no ad config");
            else StandIns.json(x, 200, c);
        } else if (path.equals("/getAd")) {
            Map<String, Object> ad = new LinkedHashMap<>();
            ad.put("Result", known.contains(p.get("aid") + "\n" + p.get("uid")) ? "OK" : "FAIL");
            if (ad.get("Result").equals("OK")) {
                ad.put("Duration", 8);
                ad.put("CloseDelay", 3);
                ad.put("MediaFiles", List.of(base + "/media/ad.mp4"));
                ad.put("ClickThrough", List.of(base + "/click"));
                for (String e : EVENTS) ad.put(e, List.of(base + "/track/" + Character.toLowerCase(e.charAt(0)) + e.substring(1)));
            }
            StandIns.json(x, 200, ad);
        } else if (path.startsWith("/track/")) {
            hits.merge(path.substring("/track/".length()), 1, Integer::sum);
            StandIns.send(x, 200, "text/plain", "");
        } else if (path.equals("/click")) {
            hits.merge("clickThrough", 1, Integer::sum);
            StandIns.send(x, 200, "text/html; charset=utf-8", "<html><body><h1>Thanks for stopping by</h1><p>This is the advertiser's page.</p></body></html>");
        } else {
            StandIns.send(x, 404, "text/plain", "not found");
        }
    }
}
