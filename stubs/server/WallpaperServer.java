/*
 * Stand-in for the app's three wallpaper servers (ids 0 to 2), which can't be had here: one
 * process on loopback that answers under the path prefixes /s0/, /s1/ and /s2/. It serves the
 * config (config_alpha.json), the wallpaper rows of wallpapers.tsv held in memory (synced, counted
 * and ranked as the app asks), apps.json, and plain pictures made when asked: one solid colour per
 * name. Start it alone with the README's command, or in-process with start(port).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Loads the rows of wallpapers.tsv once in the constructor; listen() then binds a loopback
 * HttpServer whose handle() routes each request by its first path segment, s0 to s2, and any other
 * or missing segment is answered with 503, just as for a server marked down. The rows, down flags,
 * delays, hit counts and config override are all read and changed under the object's lock, so test
 * code can call setDown, setDelay, setConfig and hits while the six pool threads serve requests.
 * stop() needs listen() to have run first. Download and rating counts are kept only in memory and
 * go back to the file's values when a new instance is built.
 */
public class WallpaperServer {
    public static final int PORT = 8470;
    static final int BLOCK = 96;

    static class Row {
        int id;
        String filename, title, category;
        int downloads, ratings, icheck;
    }

    private final Path dir;
    private final List<Row> rows = new ArrayList<>();
    private final boolean[] down = new boolean[3];
    private final int[] delayMs = new int[3];
    private final Map<String, Integer> hits = new HashMap<>();
    private String config;
    private HttpServer http;

    public WallpaperServer(Path dir) throws IOException {
        this.dir = dir;
        for (String line : Files.readAllLines(dir.resolve("wallpapers.tsv"))) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] f = line.split("\t");
            Row r = new Row();
            r.id = Integer.parseInt(f[0]);
            r.filename = f[1];
            r.title = f[2];
            r.downloads = Integer.parseInt(f[3]);
            r.ratings = Integer.parseInt(f[4]);
            r.category = f[5];
            r.icheck = Integer.parseInt(f[6]);
            rows.add(r);
        }
    }

    /** Starts a server on loopback with the data files of stubs/server. */
    public static WallpaperServer start(int port) throws IOException {
        WallpaperServer server = new WallpaperServer(Paths.get("stubs", "server"));
        server.listen(port);
        return server;
    }

    public void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(6));
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** A server that is down answers every request with 503. */
    public synchronized void setDown(int serverId, boolean isDown) {
        down[serverId] = isDown;
    }

    /** Makes server serverId wait before each picture, so that it is the slower one. */
    public synchronized void setDelay(int serverId, int ms) {
        delayMs[serverId] = ms;
    }

    /** How many requests have asked for path (such as "s0/config_alpha.json"), answered or not. */
    public synchronized int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    /** Serves this config in place of config_alpha.json. */
    public synchronized void setConfig(String json) {
        config = json;
    }

    public synchronized int downloads(String filename) {
        return find(filename).downloads;
    }

    public synchronized int ratings(String filename) {
        return find(filename).ratings;
    }

    private Row find(String filename) {
        for (Row r : rows) if (r.filename.equals(filename)) return r;
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] parts = ex.getRequestURI().getPath().split("/", 3);
            int serverId = parts.length == 3 && parts[1].matches("s[0-2]") ? parts[1].charAt(1) - '0' : -1;
            int delay;
            String configJson;
            boolean answers;
            synchronized (this) {
                hits.merge(ex.getRequestURI().getPath().substring(1), 1, Integer::sum);
                answers = serverId >= 0 && !down[serverId];
                delay = answers ? delayMs[serverId] : 0;
                configJson = config;
            }
            if (!answers) {
                send(ex, 503, "text/plain", "unavailable".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = parts[2];
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/s" + serverId + "/";
            if (path.startsWith("thumbs/") || path.startsWith("wallpapers/") || path.startsWith("icons/")) {
                Thread.sleep(delay);
                boolean big = path.startsWith("wallpapers/");
                boolean icon = path.startsWith("icons/");
                byte[] image = picture(path.substring(path.indexOf('/') + 1), big ? 1280 : icon ? 96 : 160,
                        big ? 800 : icon ? 96 : 120, icon ? "png" : "jpg");
                // a wallpaper comes in two parts, as over a real link, so that its progress shows
                send(ex, 200, icon ? "image/png" : "image/jpeg", image, big ? image.length / 2 : image.length);
                return;
            }
            String body;
            switch (path) {
                case "config_alpha.json":
                    body = configJson != null ? configJson
                            : new String(Files.readAllBytes(dir.resolve("config_alpha.json")), StandardCharsets.UTF_8);
                    break;
                case "apps.json":
                    body = new String(Files.readAllBytes(dir.resolve("apps.json")), StandardCharsets.UTF_8)
                            .replace("%ICONS%", base + "icons/");
                    break;
                case "db_sync_new_remote.php":
                    body = syncNew(Integer.parseInt(q.get("whereValue")), Integer.parseInt(q.get("icheckStart")),
                            Integer.parseInt(q.get("icheckEnd")));
                    break;
                case "db_sync_downloads_remote.php":
                case "db_sync_ratings_remote.php":
                    body = syncCounts(path.contains("downloads"), Integer.parseInt(q.get("startIndex")), q.get("category"),
                            Integer.parseInt(q.get("icheckStart")), Integer.parseInt(q.get("icheckEnd")));
                    break;
                case "db_set_downloads.php":
                case "db_set_favorite.php":
                    body = count(path.contains("downloads"), q.get("filename"));
                    break;
                default:
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
            }
            send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized String syncNew(int aboveId, int icheckStart, int icheckEnd) {
        List<Row> found = rows.stream().filter(r -> r.id > aboveId && r.icheck >= icheckStart && r.icheck <= icheckEnd)
                .collect(Collectors.toList());
        StringBuilder sb = new StringBuilder("{\"success\":\"1\",\"wps\":[");
        for (Row r : found) {
            if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
            sb.append("{\"_id\":").append(r.id).append(",\"filename\":").append(json(r.filename))
                    .append(",\"title\":").append(json(r.title)).append(",\"downloads\":\"").append(r.downloads)
                    .append("\",\"ratings\":\"").append(r.ratings).append("\",\"category\":").append(json(r.category))
                    .append(",\"icheck\":\"").append(r.icheck).append("\"}");
        }
        return sb.append("]}").toString();
    }

    private synchronized String syncCounts(boolean byDownloads, int start, String category, int icheckStart, int icheckEnd) {
        List<Row> found = rows.stream()
                .filter(r -> ("All".equals(category) || r.category.equals(category)) && r.icheck >= icheckStart && r.icheck <= icheckEnd)
                .sorted(Comparator.comparingInt((Row r) -> byDownloads ? r.downloads : r.ratings).reversed())
                .skip(Math.max(0, start)).limit(BLOCK).collect(Collectors.toList());
        StringBuilder sb = new StringBuilder("{\"success\":\"1\",\"wps\":[");
        for (Row r : found) {
            if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
            sb.append("{\"filename\":").append(json(r.filename)).append(",\"ratings\":\"").append(r.ratings)
                    .append("\",\"downloads\":\"").append(r.downloads).append("\"}");
        }
        return sb.append("]}").toString();
    }

    private synchronized String count(boolean downloads, String filename) {
        Row r = filename == null ? null : find(filename);
        if (r == null) return "{\"success\":\"0\"}";
        if (downloads) r.downloads++;
        else r.ratings++;
        return "{\"success\":\"1\"}";
    }

    /** A picture of one solid colour, taken from its name. */
    static byte[] picture(String name, int width, int height, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int hash = name.hashCode();
        Color color = new Color(64 + (hash & 0x7f), 64 + ((hash >> 8) & 0x7f), 64 + ((hash >> 16) & 0x7f));
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        send(ex, code, type, body, body.length);
    }

    /** Sends the first part of body, and after a pause the rest, if any. */
    private static void send(HttpExchange ex, int code, String type, byte[] body, int firstPart) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body, 0, firstPart);
            if (firstPart < body.length) {
                os.flush();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                os.write(body, firstPart, body.length - firstPart);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        WallpaperServer server = new WallpaperServer(Paths.get(args.length > 1 ? args[1] : "stubs/server"));
        server.listen(port);
        System.out.println("Stand-in wallpaper server on http://127.0.0.1:" + port + "/s0/ /s1/ /s2/");
    }
}
