/*
 * Stand-in for the outside servers the app talks to, for runs and tests on this machine only:
 * the app's settings server (plist), Wikileaf (popular strain pages, price search, dispensary info
 * pages, store photos), Google Places nearby search, the Reddit news listing and the Firebase
 * database's REST form. Every answer is computed from the data files in stubs/data.
 *
 * Start: java stubs/test/com/zalbezo/stubs/StubServer.java PORT [DATA_DIR]   (PORT 0 picks one)
 */
package com.zalbezo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class StubServer {
    private static final String[] TYPES = {"hybrid", "indica", "sativa"};

    private final Path data;
    private final HttpServer server;
    private final Map<String, LinkedHashMap<String, String>> firebase = new HashMap<>();
    private final AtomicInteger firebaseKeys = new AtomicInteger();

    public StubServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What the Firebase stand-in holds under a path such as "/firebase/prices". */
    public synchronized Map<String, String> firebaseData(String path) {
        return firebase.getOrDefault(path, new LinkedHashMap<>());
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        System.out.println("stub server at " + new StubServer(port, dir).baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try {
            if (path.endsWith(".plist") && !path.contains("..")) {
                Path file = data.resolve(path.substring(path.lastIndexOf('/') + 1));
                if (Files.exists(file)) reply(ex, 200, "application/xml", Files.readAllBytes(file));
                else reply(ex, 404, "text/plain", "no such plist".getBytes());
            } else if (path.startsWith("/strains/popular/")) {
                popularPage(ex, path.substring("/strains/popular/".length()).replace("/", ""));
            } else if (path.equals("/dispensaries/price-search") && method.equals("POST")) {
                priceSearch(ex, form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.matches("/dispensary/\\d+/info")) {
                infoPage(ex, path.split("/")[2]);
            } else if (path.matches("/photo/\\d+\\.png")) {
                photo(ex, Integer.parseInt(path.replaceAll("\\D", "")));
            } else if (path.equals("/maps/api/place/nearbysearch/json")) {
                places(ex, form(ex.getRequestURI().getRawQuery()));
            } else if (path.startsWith("/r/") && path.endsWith(".json")) {
                news(ex);
            } else if (path.startsWith("/firebase/") && path.endsWith(".json")) {
                firebase(ex, path.substring(0, path.length() - 5), method);
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "text/plain", String.valueOf(e).getBytes());
        }
    }

    private List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(name))) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\\|", -1));
        }
        return rows;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private void popularPage(HttpExchange ex, String type) throws IOException {
        int t = List.of(TYPES).indexOf(type);
        if (t < 0) { reply(ex, 404, "text/plain", "unknown type".getBytes()); return; }
        StringBuilder html = new StringBuilder("<html><body><h1>Popular " + type + " strains</h1>\n");
        for (String[] s : rows("strains.csv")) {
            if (Integer.parseInt(s[0]) != t) continue;
            String slug = s[1].toLowerCase().replaceAll("[^a-z0-9]+", "-");
            html.append("<a href=\"/strains/").append(slug).append("\"><div class=\"tile strain-tile\">")
                .append("<svg><text id=\"").append(esc(s[1])).append("\"><tspan text-anchor=\"end\">")
                .append(esc(s[1])).append("</tspan></text></svg></div></a>\n");
        }
        reply(ex, 200, "text/html", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void priceSearch(HttpExchange ex, Map<String, String> f) throws IOException {
        String strainId = f.get("strain_id");
        double ne_lat = Double.parseDouble(f.get("nelat")), ne_lng = Double.parseDouble(f.get("nelng"));
        double sw_lat = Double.parseDouble(f.get("swlat")), sw_lng = Double.parseDouble(f.get("swlng"));
        double c_lat = (ne_lat + sw_lat) / 2, c_lng = (ne_lng + sw_lng) / 2;
        Map<String, String[]> prices = new HashMap<>();
        for (String[] p : rows("prices.csv")) if (p[1].equals(strainId)) prices.put(p[0], p);
        StringBuilder json = new StringBuilder("[");
        for (String[] s : rows("stores.csv")) {
            double lat = Double.parseDouble(s[4]), lng = Double.parseDouble(s[5]);
            String[] p = prices.get(s[0]);
            if (p == null || lat < sw_lat || lat > ne_lat || lng < sw_lng || lng > ne_lng) continue;
            if (json.length() > 1) json.append(",");
            json.append("{\"title\":").append(q(s[1])).append(",\"url\":").append(q(baseOf(ex) + "/dispensary/" + s[0]))
                .append(",\"license_name\":").append(q(s[2])).append(",\"store_type\":").append(q(s[3]))
                .append(",\"lat\":").append(q(s[4])).append(",\"lng\":").append(q(s[5]))
                .append(",\"address\":").append(q(s[6])).append(",\"phone\":").append(q(s[7]))
                .append(",\"distance\":").append(q(String.format("%.1f", miles(c_lat, c_lng, lat, lng))))
                .append(",\"photo\":").append(q(baseOf(ex) + "/photo/" + s[0] + ".png")).append(",\"all_prices\":{");
            for (int w = 1; w <= 5; w++) json.append(w > 1 ? "," : "").append(q("" + w)).append(":").append(q(p[w + 1]));
            json.append("}}");
        }
        reply(ex, 200, "application/json", json.append("]").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void infoPage(HttpExchange ex, String id) throws IOException {
        for (String[] s : rows("stores.csv")) {
            if (!s[0].equals(id)) continue;
            boolean delivery = s[2].toLowerCase().contains("delivery");
            StringBuilder html = new StringBuilder("<html><head><title>" + esc(s[1]) + "</title>");
            if (!delivery)
                html.append("<script>var map = {\"lat\":").append(s[4]).append(",\"lon\":").append(s[5]).append("};</script>");
            html.append("</head><body><div class=\"dispensary-info\">");
            if (!s[6].isEmpty()) html.append("<p><img src=\"/img/pin.svg\"> ").append(esc(s[6])).append("</p>");
            if (!s[7].isEmpty()) html.append("<p><img src=\"/img/phone.svg\"> ").append(esc(s[7])).append("</p>");
            reply(ex, 200, "text/html", html.append("</div></body></html>").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(ex, 404, "text/plain", "no such dispensary".getBytes());
    }

    private void photo(HttpExchange ex, int id) throws IOException {
        BufferedImage image = new BufferedImage(56, 56, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((id * 0.15f) % 1f, 0.5f, 0.8f));
        g.fillRect(0, 0, 56, 56);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        reply(ex, 200, "image/png", out.toByteArray());
    }

    private void places(HttpExchange ex, Map<String, String> f) throws IOException {
        // A missing location or radius falls back to 0,0 and 500 metres, and no API key is
        // checked, unlike Places, which answers INVALID_REQUEST or REQUEST_DENIED.
        String[] loc = f.getOrDefault("location", "0,0").split(",");
        double lat = Double.parseDouble(loc[0]), lng = Double.parseDouble(loc[1]);
        double radius = Double.parseDouble(f.getOrDefault("radius", "500"));
        String name = f.getOrDefault("name", "").toLowerCase();
        // Status is OK even when no store matches, unlike Places, which answers ZERO_RESULTS.
        StringBuilder json = new StringBuilder("{\"status\":\"OK\",\"results\":[");
        int count = 0;
        for (String[] s : rows("stores.csv")) {
            double meters = miles(lat, lng, Double.parseDouble(s[4]), Double.parseDouble(s[5])) * 1609.344;
            if (meters > radius || !s[1].toLowerCase().contains(name)) continue;
            // Every place gets the fixed rating 4.5, where Places reports each place's own rating.
            json.append(count++ > 0 ? "," : "").append("{\"place_id\":").append(q("place-" + s[0]))
                .append(",\"name\":").append(q(s[1])).append(",\"vicinity\":").append(q(s[6])).append(",\"rating\":4.5}");
        }
        reply(ex, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void news(HttpExchange ex) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        StringBuilder json = new StringBuilder("{\"kind\":\"Listing\",\"data\":{\"children\":[");
        int count = 0;
        for (String[] n : rows("news.csv")) {
            json.append(count++ > 0 ? "," : "").append("{\"kind\":").append(q(n[1])).append(",\"data\":{\"title\":")
                .append(q(n[3])).append(",\"url\":").append(q(n[4])).append(",\"subreddit\":").append(q(n[5]))
                .append(",\"hidden\":").append(n[2]).append(",\"created_utc\":")
                .append(now - Long.parseLong(n[0]) * 60).append("}}");
        }
        reply(ex, 200, "application/json", json.append("]}}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void firebase(HttpExchange ex, String path, String method) throws IOException {
        LinkedHashMap<String, String> node = firebase.computeIfAbsent(path, k -> new LinkedHashMap<>());
        if (method.equals("POST")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            // Only a body that starts with a brace is accepted, unlike the Firebase REST API,
            // which also stores posted strings, numbers and arrays.
            if (!body.startsWith("{")) { reply(ex, 400, "application/json", "{\"error\":\"invalid data\"}".getBytes()); return; }
            // Keys run -K1, -K2 and so on from one counter shared by all paths, so as strings -K10
            // sorts before -K2, unlike Firebase's twenty-character push IDs, which sort in time
            // order.
            String key = "-K" + firebaseKeys.incrementAndGet();
            node.put(key, body);
            reply(ex, 200, "application/json", ("{\"name\":" + q(key) + "}").getBytes(StandardCharsets.UTF_8));
        } else {
            // An empty or never-posted path answers {} where Firebase gives null. Stored bodies
            // are echoed as raw text, and query options such as orderBy are ignored because only
            // the URI path is read.
            StringBuilder json = new StringBuilder("{");
            for (Map.Entry<String, String> e : node.entrySet())
                json.append(json.length() > 1 ? "," : "").append(q(e.getKey())).append(":").append(e.getValue());
            reply(ex, 200, "application/json", json.append("}").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String baseOf(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
