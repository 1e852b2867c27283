/*
 * A stand-in, for runs and tests on this machine, for the servers the app calls: the panel
 * (api/banners.php, api/sports.php), the sports data API (TheSportsDB v1 style under /sportsdb/),
 * the Xtream-style playlist server (player_api.php, live stream files and one redirect path), the
 * weather look-ups (/place, /forecast) and image files (/img/). It answers from JSON files in a
 * data folder the caller supplies, filtering as the real servers do. JDK only.
 *
 * Run: java stubs/StubServer.java DATA_DIR PORT   (binds the loopback address; port 0 = any)
 * Tests: StubServer.start(dataDir, 0), then server.getAddress().getPort().
 *
 * Data files (each optional; a missing one answers 404, or as noted):
 *   banners.json      served as is for /api/banners.php
 *   sports.json       {"key":"...","enabled":1} for /api/sports.php; its key (and "123") is accepted
 *   events.json       [event, ...] with dateEvent and strSport, for eventsday.php?d=&s=
 *   tv.json           [row, ...] with idEvent, for lookuptv.php?id=
 *   playlist.json     {"username":"...","password":"..."} checked by player_api.php and /live/
 *   vod_info.json     {"ID": {info}, ...} for action=get_vod_info&vod_id=ID
 *   series_info.json  {"ID": {info}, ...} for action=get_series_info&series_id=ID
 *   live/ID.EXT       stream bytes for /live/USER/PASS/ID.EXT
 *   place.json        {"city","lat","lon"} for /place
 *   forecast.json     Open-Meteo's answer shape for /forecast?latitude=&longitude=
 *   img/NAME          image files for /img/NAME (also /api/img/NAME, where relative banners point)
 * /redirect/ANYTHING answers 302 with Location /ANYTHING.
 */
package com.milerix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {

    private static final String JSON = "application/json; charset=utf-8";

    private StubServer() {}

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/StubServer.java DATA_DIR PORT");
            System.exit(2);
        }
        HttpServer s = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("http://" + s.getAddress().getAddress().getHostAddress() + ":"
                + s.getAddress().getPort() + "/");
    }

    /** Starts a server on the loopback address answering from dataDir; port 0 picks a free one. */
    public static HttpServer start(Path dataDir, int port) throws IOException {
        Path dir = dataDir.toAbsolutePath().normalize();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", ex -> {
            try {
                handle(dir, ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        return s;
    }

    private static void handle(Path dir, HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String[] p = path.split("/", -1);
        String last = p[p.length - 1].toLowerCase();
        if (!"GET".equals(ex.getRequestMethod())) {
            send(ex, 404, JSON, new byte[0]);
        } else if (path.equals("/api/banners.php") || path.equals("/api/sports.php")) {
            file(ex, dir, path.equals("/api/sports.php") ? "sports.json" : "banners.json", JSON);
        } else if (p.length == 4 && p[1].equals("sportsdb")) {
            String key = field(parse(dir, "sports.json"), "key");
            if (!p[2].equals("123") && !(p[2].equals(key) && !key.isEmpty())) {
                json(ex, 401, "{\"message\":\"invalid key\"}");
            } else if (p[3].equals("eventsday.php")) {
                json(ex, 200, "{\"events\":" + rows(dir, "events.json", "dateEvent", q.get("d"),
                        "strSport", q.get("s")) + "}");
            } else if (p[3].equals("lookuptv.php")) {
                json(ex, 200, "{\"tvevent\":" + rows(dir, "tv.json", "idEvent", q.get("id"), null, null) + "}");
            } else {
                send(ex, 404, JSON, new byte[0]);
            }
        } else if (path.equals("/player_api.php")) {
            String action = q.getOrDefault("action", "");
            boolean vod = action.equals("get_vod_info");
            if (!account(dir, q.get("username"), q.get("password"))) {
                json(ex, 401, "{\"user_info\":{\"auth\":0}}");
            } else if (vod || action.equals("get_series_info")) {
                // As the real server, an unknown id answers "info":[].
                Object[] e = parse(dir, vod ? "vod_info.json" : "series_info.json")
                        .get(q.getOrDefault(vod ? "vod_id" : "series_id", ""));
                json(ex, 200, "{\"info\":" + (e != null && e[1] instanceof Map ? e[0] : "[]") + "}");
            } else {
                send(ex, 404, JSON, new byte[0]);
            }
        } else if (p.length == 5 && p[1].equals("live")) {
            if (!account(dir, p[2], p[3])) send(ex, 401, "text/plain", new byte[0]);
            else file(ex, dir, "live/" + p[4], last.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                    : last.endsWith(".ts") ? "video/mp2t" : "application/octet-stream");
        } else if (path.startsWith("/redirect/")) {
            String raw = ex.getRequestURI().getRawPath(), rq = ex.getRequestURI().getRawQuery();
            ex.getResponseHeaders().set("Location", raw.substring("/redirect".length())
                    + (rq != null ? "?" + rq : ""));
            send(ex, 302, "text/plain", new byte[0]);
        } else if (path.equals("/place")) {
            file(ex, dir, "place.json", JSON);
        } else if (path.equals("/forecast")) {
            if (q.get("latitude") == null || q.get("longitude") == null)
                json(ex, 400, "{\"error\":true,\"reason\":\"latitude and longitude are required\"}");
            else file(ex, dir, "forecast.json", JSON);
        } else if (path.startsWith("/img/") || path.startsWith("/api/img/")) {
            file(ex, dir, path.substring(path.indexOf("/img/") + 1), last.endsWith(".png") ? "image/png"
                    : last.endsWith(".jpg") || last.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream");
        } else {
            send(ex, 404, JSON, new byte[0]);
        }
    }

    /** Raw rows of a JSON array file whose fields equal the given values, or "null" when none. */
    private static String rows(Path dir, String name, String f1, String v1, String f2, String v2)
            throws IOException {
        List<String> out = new ArrayList<>();
        for (Object[] e : parse(dir, name).values()) {
            if (field(e[1], f1).equalsIgnoreCase(v1 == null ? "" : v1)
                    && (f2 == null || field(e[1], f2).equalsIgnoreCase(v2 == null ? "" : v2)))
                out.add((String) e[0]);
        }
        return out.isEmpty() ? "null" : "[" + String.join(",", out) + "]";
    }

    private static boolean account(Path dir, String user, String pass) throws IOException {
        Map<String, Object[]> a = parse(dir, "playlist.json");
        return !a.isEmpty() && field(a, "username").equals(user) && field(a, "password").equals(pass);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** A data file's JSON object or array as a map of entries; empty when the file is missing. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object[]> parse(Path dir, String name) throws IOException {
        Path f = dir.resolve(name);
        String text = Files.isRegularFile(f) ? Files.readString(f) : "";
        Object v = text.isBlank() ? null : new Json(text).value();
        return v instanceof Map ? (Map<String, Object[]>) v : new LinkedHashMap<>();
    }

    /** A field of a parsed object as text; "" when missing or null. */
    @SuppressWarnings("unchecked")
    private static String field(Object obj, String key) {
        Object[] e = obj instanceof Map ? ((Map<?, Object[]>) obj).get(key) : null;
        return e == null || e[1] == null ? "" : String.valueOf(e[1]);
    }

    private static void file(HttpExchange ex, Path dir, String name, String type) throws IOException {
        Path f = dir.resolve(name).normalize();
        if (name.contains("..") || !Files.isRegularFile(f)) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, type, Files.readAllBytes(f));
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, JSON, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    /**
     * A small JSON reader. An object or array becomes a map from key (an array's index as "0",
     * "1"...) to {raw text, value}; strings are decoded, null is null, other literals stay text.
     */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char open = s.charAt(i);
            if (open == '"') return string();
            if (open != '{' && open != '[') {
                int st = i;
                while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
                if (st == i) throw new IllegalArgumentException("bad JSON at " + st);
                String lit = s.substring(st, i);
                return lit.equals("null") ? null : lit;
            }
            char close = open == '{' ? '}' : ']';
            Map<String, Object[]> m = new LinkedHashMap<>();
            i++;
            ws();
            if (s.charAt(i) == close) { i++; return m; }
            while (true) {
                ws();
                String key = String.valueOf(m.size());
                if (open == '{') { key = string(); ws(); expect(':'); ws(); }
                int st = i;
                Object v = value();
                m.put(key, new Object[]{s.substring(st, i), v});
                ws();
                char c = s.charAt(i++);
                if (c == close) return m;
                if (c != ',') throw new IllegalArgumentException("bad JSON at " + (i - 1));
            }
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                int k = "bfnrt".indexOf(e);
                if (k >= 0) b.append("\b\f\n\r\t".charAt(k));
                else if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(e);
            }
            return b.toString();
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
