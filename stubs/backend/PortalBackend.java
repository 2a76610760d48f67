/*
 * PortalBackend: the project's replacement of the game portal's web backend that the
 * com.belnetec.mo365 client talks to, for the tests and the local start. The real servers
 * can't be reached, so the client's HTTP goes through the JVM proxy setting (useAsProxy()) and
 * this one local server answers every http host the code names, with its URLs unchanged.
 * Its data comes from /backend/portal.json on the class path (else stubs/backend/portal.json).
 *
 * Answers (POSTs are routed by path + ?action= on any host; hosts named are the callers'):
 *  ad config     GET  m.gamesite.example/app/ad/config.txt              -> "imageUrl|title|gameUrl"
 *  games list    POST m.gamesite.example, api.example /game/post.php?action=update_game -> JSON array of all games
 *  update check  POST m.gamehub.example/game/post.php?action=update_version (ids=id@ver|..) -> JSON array of outdated ones
 *  app version   GET  update.gameportal.example/android/versioninfo.xml  -> XML (version, code, url, notes "a|b")
 *  packages      GET  any *.apk URL of the data (down.gamesite.example/...) -> APK built with aapt, Range: bytes=N- (206)
 *  app login     POST m.sample-site.example/member/post.php?action=post_applogin -> URL-encoded JSON user, or "0"
 *  upload        POST m.gamesite.example/forum/post.php?action=post_upload (multipart "attaches")
 *                     -> "1|http://img.gamesite.example/upload/<n>.<ext>" (then served by GET) or "0|<message>"
 *  reward claim  POST api.example/game/post.php?action=post_downgame (user_id, gid, yjid) -> "1" | "0" | "-1" | "-2" | "-3"
 *  share         POST m.gamehub.example/dongtai/post.php?action=post_shareapp (uid) -> "1", share recorded
 *  images        GET  img.gamestore.example/<any>, any *.png/.jpg/.jpeg/.gif, the ad image, user avatars -> small PNG
 *  pages         any other GET (tab pages of m.gamehub.example, detail/news pages, QQ web login page ...) -> tiny HTML page;
 *                any other POST -> 404.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class PortalBackend {

    /** A picture stored by an upload: its URL, the posted file name and the bytes. */
    public record Upload(String url, String fileName, byte[] bytes) {}

    /** A play-time reward claim as posted, with the answer given ("1", "0", "-1", "-2", "-3"). */
    public record Claim(String userId, String gid, String yjid, String answer) {}

    private record Part(String fileName, byte[] data) {}

    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    private static final String UPLOAD_BASE = "http://img.gamesite.example/upload/";
    private static final String[] PROXY_KEYS = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService pool;
    private final JsonObject ad, app, newUser;
    private final String iconBase;
    private final List<JsonObject> games = new ArrayList<>();
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<String, Set<String>> downloaded = new LinkedHashMap<>(), claimed = new LinkedHashMap<>();
    private final Map<String, String[]> apkSpecs = new LinkedHashMap<>(); // host+path -> pname, version, code, label
    private final Map<String, byte[]> apkCache = new ConcurrentHashMap<>(), imageCache = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Claim> claims = Collections.synchronizedList(new ArrayList<>());
    private final List<String> shares = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile Map<String, String> lastLogin;
    private Map<String, String> savedProxy;

    private PortalBackend(int port, JsonObject data) throws IOException {
        iconBase = data.get("iconBase").getAsString();
        ad = data.getAsJsonObject("ad");
        app = data.getAsJsonObject("app");
        newUser = data.has("newUser") ? data.getAsJsonObject("newUser") : new JsonObject();
        for (JsonElement e : data.getAsJsonArray("games")) {
            JsonObject g = e.getAsJsonObject();
            games.add(g);
            apkSpecs.put(key(g.get("apk").getAsString()), new String[] {s(g, "pname"), s(g, "version"),
                    g.has("versionCode") ? s(g, "versionCode") : "1", s(g, "gname")});
        }
        apkSpecs.put(key(s(app, "url")), new String[] {s(app, "package"), s(app, "version"),
                app.has("versionCode") ? s(app, "versionCode") : "1", app.has("label") ? s(app, "label") : "mo365"});
        for (JsonElement e : data.getAsJsonArray("users")) addUser(e.getAsJsonObject());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "portal-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static PortalBackend start() throws IOException {
        return start(0);
    }

    public static PortalBackend start(int port) throws IOException {
        return new PortalBackend(port, loadData());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Routes the JVM's plain-http traffic through this server (restored by stop()). */
    public synchronized void useAsProxy() {
        if (savedProxy == null) {
            savedProxy = new LinkedHashMap<>();
            for (String k : PROXY_KEYS) savedProxy.put(k, System.getProperty(k));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        System.setProperty("http.nonProxyHosts", ""); // empty: not even localhost is excluded
    }

    public synchronized void stop() {
        server.stop(0);
        pool.shutdownNow();
        if (savedProxy != null) {
            savedProxy.forEach((k, v) -> {
                if (v == null) System.clearProperty(k); else System.setProperty(k, v);
            });
            savedProxy = null;
        }
    }

    /** Pictures stored by uploads, in upload order. */
    public List<Upload> uploads() {
        synchronized (uploads) { return List.copyOf(uploads.values()); }
    }

    /** Every reward claim post, in order, with its answer. */
    public List<Claim> claims() {
        synchronized (claims) { return List.copyOf(claims); }
    }

    /** The uid of every share post, in order. */
    public List<String> shares() {
        synchronized (shares) { return List.copyOf(shares); }
    }

    /** The form fields of the last app login post (nid, acode, mname, mavatar, phoneid), or null. */
    public Map<String, String> lastLogin() {
        return lastLogin;
    }

    /** "METHOD http://host/path?query" of every request answered, in order. */
    public List<String> requests() {
        synchronized (requests) { return List.copyOf(requests); }
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                String h = ex.getRequestHeaders().getFirst("Host");
                host = h == null ? "" : h.replaceFirst(":\\d+$", "");
            }
            host = host.toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            String url = "http://" + host + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            requests.add(method + " " + url);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (method.equals("POST")) post(ex, path, form(uri.getRawQuery()).getOrDefault("action", ""), body);
            else if (method.equals("GET") || method.equals("HEAD")) get(ex, host, path, url);
            else send(ex, 405, "text/plain", new byte[0]);
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void get(HttpExchange ex, String host, String path, String url) throws Exception {
        String lower = path.toLowerCase(Locale.ROOT);
        if (path.equals("/app/ad/config.txt")) {
            text(ex, s(ad, "image") + "|" + s(ad, "title") + "|" + s(ad, "game_url"));
        } else if (path.equals("/android/versioninfo.xml")) {
            send(ex, 200, "text/xml; charset=utf-8", versionXml().getBytes(StandardCharsets.UTF_8));
        } else if (lower.endsWith(".apk")) {
            byte[] apk = apk(host + path);
            if (apk == null) send(ex, 404, "text/plain", "no such apk".getBytes(StandardCharsets.UTF_8));
            else ranged(ex, apk);
        } else if (uploads.containsKey("http://" + host + path)) {
            Upload u = uploads.get("http://" + host + path);
            send(ex, 200, imageType(u.bytes()), u.bytes());
        } else if (isImage(host, lower)) {
            send(ex, 200, "image/png", png(host + path));
        } else {
            send(ex, 200, "text/html; charset=utf-8", page(path, url).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void post(HttpExchange ex, String path, String action, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        boolean multi = type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/");
        Map<String, Part> parts = multi ? multipart(body, type) : Map.of();
        Map<String, String> f = new LinkedHashMap<>();
        if (multi) parts.forEach((k, p) -> { if (p.fileName() == null) f.put(k, new String(p.data(), StandardCharsets.UTF_8)); });
        else f.putAll(form(new String(body, StandardCharsets.UTF_8)));
        switch (path + "?" + action) {
            case "/game/post.php?update_game" -> json(ex, allGames());
            case "/game/post.php?update_version" -> json(ex, updates(f.getOrDefault("ids", "")));
            case "/game/post.php?post_downgame" -> text(ex, claim(f.get("user_id"), f.get("gid"), f.get("yjid")));
            case "/member/post.php?post_applogin" -> text(ex, login(f));
            case "/forum/post.php?post_upload" -> text(ex, upload(parts.get("attaches")));
            case "/dongtai/post.php?post_shareapp" -> { shares.add(f.getOrDefault("uid", "")); text(ex, "1"); }
            default -> send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- answers

    /** The games list: every game with the string fields TotalGamesCallBack reads. */
    private JsonArray allGames() {
        JsonArray out = new JsonArray();
        for (JsonObject g : games) {
            JsonObject o = new JsonObject();
            for (String k : List.of("id", "gname", "gico", "gsize", "pname", "issingle", "version", "last_time", "web_url"))
                o.addProperty(k, s(g, k));
            out.add(o);
        }
        return out;
    }

    /** The update check: ids = "id@installedVersion|..."; only the known games whose installed version is not the latest. */
    private JsonArray updates(String ids) {
        Map<String, String> posted = new LinkedHashMap<>();
        for (String item : ids.split("\\|")) {
            int at = item.indexOf('@');
            if (!item.isBlank()) posted.put((at < 0 ? item : item.substring(0, at)).trim(), at < 0 ? "" : item.substring(at + 1));
        }
        JsonArray out = new JsonArray();
        posted.forEach((id, cur) -> {
            JsonObject g = game(id);
            if (g == null || s(g, "version").equals(cur)) return;
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("gname", s(g, "gname"));
            o.addProperty("size", s(g, "gsize"));
            o.addProperty("url", s(g, "apk"));
            o.addProperty("web_url", s(g, "web_url"));
            o.addProperty("gico", iconBase + s(g, "gico"));
            o.addProperty("cur_ver", cur);
            o.addProperty("version", s(g, "version"));
            o.addProperty("issingle", s(g, "issingle"));
            out.add(o);
        });
        return out;
    }

    /** The app version file, read by UpdateAppCallBack with split("<"): [3] version, [7] url, [9] notes joined by "|". */
    private String versionXml() {
        List<String> notes = new ArrayList<>();
        for (JsonElement n : app.getAsJsonArray("notes")) notes.add(clean(n.getAsString()).replace("|", "/"));
        if (notes.isEmpty()) notes.add("-");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n"
                + "<version>" + clean(s(app, "version")) + "</version>\n"
                + "<versioncode>" + clean(s(app, "versionCode")) + "</versioncode>\n"
                + "<url>" + clean(s(app, "url")) + "</url>\n"
                + "<notes>" + String.join("|", notes) + "</notes>\n</update>\n";
    }

    /** A reward claim: -3 unknown user, -1 game without coins (or unknown), -2 not downloaded through the app, 0 already, 1 granted. */
    private synchronized String claim(String userId, String gid, String yjid) {
        String answer;
        JsonObject g = game(gid);
        if (userId == null || user("user_id", userId) == null) answer = "-3";
        else if (g == null || !g.has("coins") || !g.get("coins").getAsBoolean()) answer = "-1";
        else if (!downloaded.get(userId).contains(gid)) answer = "-2";
        else answer = claimed.get(userId).add(gid) ? "1" : "0";
        claims.add(new Claim(userId, gid, yjid, answer));
        return answer;
    }

    /** App login: the user of the openid (made from mname/mavatar when new), URL-encoded as a whole; "0" without nid/acode. */
    private synchronized String login(Map<String, String> f) {
        lastLogin = Collections.unmodifiableMap(new LinkedHashMap<>(f));
        String nid = f.get("nid"), acode = f.get("acode");
        if (nid == null || nid.isBlank() || acode == null || acode.isBlank()) return "0";
        JsonObject u = user("openid", nid);
        if (u == null) {
            int id = users.stream().mapToInt(x -> Integer.parseInt(s(x, "user_id"))).max().orElse(10000) + 1;
            u = new JsonObject();
            u.addProperty("openid", nid);
            u.addProperty("user_id", String.valueOf(id));
            String name = f.getOrDefault("mname", "");
            u.addProperty("user_name", name.isBlank() ? "玩家" + id : name);
            u.addProperty("user_level", newUser.has("user_level") ? s(newUser, "user_level") : "1");
            String avatar = f.getOrDefault("mavatar", "");
            u.addProperty("user_ico", avatar.isBlank() && newUser.has("user_ico") ? s(newUser, "user_ico") : avatar);
            addUser(u);
        }
        JsonObject o = new JsonObject();
        for (String k : List.of("user_id", "user_name", "user_level", "user_ico")) o.addProperty(k, s(u, k));
        return URLEncoder.encode(GSON.toJson(o), StandardCharsets.UTF_8);
    }

    /** Upload: stores an image posted as "attaches". */
    private String upload(Part p) {
        if (p == null || p.data().length == 0) return "0|请选择要上传的图片";
        String type = imageType(p.data());
        if (type == null) return "0|只能上传jpg、png、gif图片";
        synchronized (uploads) {
            String url = UPLOAD_BASE + (uploads.size() + 1) + "." + type.substring(6).replace("jpeg", "jpg");
            uploads.put(url, new Upload(url, p.fileName(), p.data()));
            return "1|" + url;
        }
    }

    private String page(String path, String url) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>").append(esc(path))
                .append("</title></head><body><h3>").append(esc(url)).append("</h3>");
        if (path.equals("/app/qq2.1/oauth/index.php")) { // QQ web login: pick a user of the data, or fail
            synchronized (this) {
                for (JsonObject u : users) {
                    String args = Stream.of("user_id", "user_name", "user_level", "user_ico")
                            .map(k -> "'" + s(u, k).replace("\\", "\\\\").replace("'", "\\'") + "'")
                            .reduce((a, c) -> a + "," + c).orElse("");
                    b.append("<p><a href=\"javascript:android.getUserInfo(").append(esc(args)).append(")\">")
                            .append(esc(s(u, "user_name"))).append("</a></p>");
                }
            }
            b.append("<p><a href=\"javascript:android.onFailed()\">取消</a></p>");
        }
        return b.append("</body></html>").toString();
    }

    // ---------------------------------------------------------------- APKs and images

    private byte[] apk(String key) throws IOException, InterruptedException {
        String[] spec = apkSpecs.get(key);
        if (spec == null) return null;
        synchronized (apkCache) {
            byte[] cached = apkCache.get(key);
            if (cached == null) apkCache.put(key, cached = buildApk(spec[0], spec[1], spec[2], spec[3]));
            return cached;
        }
    }

    /** A real (unsigned, code-less) Android package whose manifest the platform can read. */
    private static byte[] buildApk(String pname, String version, String code, String label) throws IOException, InterruptedException {
        Path dir = Files.createTempDirectory("portal-apk");
        try {
            Path manifest = dir.resolve("AndroidManifest.xml"), out = dir.resolve("out.apk");
            Files.writeString(manifest, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + esc(pname)
                    + "\" android:versionCode=\"" + esc(code) + "\" android:versionName=\"" + esc(version) + "\">\n"
                    + "  <uses-sdk android:minSdkVersion=\"11\" />\n"
                    + "  <application android:label=\"" + esc(label) + "\" />\n</manifest>\n", StandardCharsets.UTF_8);
            Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(), "-I", FRAMEWORK_RES,
                    "-F", out.toString()).redirectErrorStream(true).start();
            String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0 || !Files.exists(out)) throw new IOException("aapt failed for " + pname + ": " + log);
            return Files.readAllBytes(out);
        } finally {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
            }
        }
    }

    private boolean isImage(String host, String lowerPath) {
        if (host.equals(key(iconBase).replaceFirst("/.*", "")) || lowerPath.matches(".*\\.(png|jpe?g|gif)$")) return true;
        String k = host + lowerPath;
        if (key(s(ad, "image")).toLowerCase(Locale.ROOT).equals(k)) return true;
        synchronized (this) {
            return users.stream().anyMatch(u -> key(s(u, "user_ico")).toLowerCase(Locale.ROOT).equals(k));
        }
    }

    /** A solid-colour PNG, its colour taken from the URL (the ad image is portrait, the rest square). */
    private byte[] png(String key) {
        return imageCache.computeIfAbsent(key, k -> {
            boolean isAd = key(s(ad, "image")).equals(k);
            BufferedImage img = new BufferedImage(isAd ? 240 : 96, isAd ? 400 : 96, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((k.hashCode() & 0xffff) / 65536f, 0.55f, 0.9f);
            for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
    }

    /** "image/png", "image/jpeg" or "image/gif" by the first bytes, else null. */
    private static String imageType(byte[] b) {
        if (b.length >= 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length >= 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff) return "image/jpeg";
        if (b.length >= 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') return "image/gif";
        return null;
    }

    // ---------------------------------------------------------------- HTTP helpers

    /** Whole body, or the part asked by "Range: bytes=N-" / "bytes=N-M" / "bytes=-N" (206, or 416 past the end). */
    private static void ranged(HttpExchange ex, byte[] data) throws IOException {
        String type = "application/vnd.android.package-archive";
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("\\s*bytes=(\\d*)-(\\d*)\\s*").matcher(range);
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            send(ex, 200, type, data);
            return;
        }
        long len = data.length, from, to;
        if (m.group(1).isEmpty()) { from = Math.max(0, len - Long.parseLong(m.group(2))); to = len - 1; }
        else { from = Long.parseLong(m.group(1)); to = m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(m.group(2))); }
        if (from >= len || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        send(ex, 206, type, Arrays.copyOfRange(data, (int) from, (int) to + 1));
    }

    private static void text(HttpExchange ex, String s) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, JsonElement e) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** multipart/form-data: part name -> (file name or null, bytes). */
    private static Map<String, Part> multipart(byte[] body, String contentType) {
        Map<String, Part> parts = new LinkedHashMap<>();
        Matcher bm = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return parts;
        byte[] delim = ("--" + bm.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start < body.length && body[start] == '\r') start++;
            if (start < body.length && body[start] == '\n') start++;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end - 1 >= start && body[end - 1] == '\n') end--;
            int sep = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start), skip = 4;
            if (sep < 0 || sep > end) { sep = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start); skip = 2; }
            if (sep >= 0 && sep <= end) {
                String headers = new String(body, start, sep - start, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"").matcher(headers);
                Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
                if (name.find())
                    parts.put(name.group(1), new Part(file.find() ? file.group(1) : null,
                            Arrays.copyOfRange(body, Math.min(sep + skip, end), end)));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- data

    private static JsonObject loadData() throws IOException {
        try (InputStream in = PortalBackend.class.getResourceAsStream("/backend/portal.json")) {
            if (in != null) return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        Path file = Path.of("stubs/backend/portal.json");
        if (!Files.exists(file)) throw new FileNotFoundException("/backend/portal.json (class path) or " + file.toAbsolutePath());
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void addUser(JsonObject u) {
        users.add(u);
        downloaded.put(s(u, "user_id"), ids(u.getAsJsonArray("downloaded")));
        claimed.put(s(u, "user_id"), ids(u.getAsJsonArray("claimed")));
    }

    private static Set<String> ids(JsonArray a) {
        Set<String> out = new HashSet<>();
        if (a != null) for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }

    private JsonObject game(String id) {
        return games.stream().filter(g -> s(g, "id").equals(id)).findFirst().orElse(null);
    }

    private JsonObject user(String field, String value) {
        return users.stream().filter(u -> s(u, field).equals(value)).findFirst().orElse(null);
    }

    private static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** "host/path" of a URL, port and query dropped, host lower-cased. */
    private static String key(String url) {
        URI u = URI.create(url);
        return (u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT)) + (u.getPath() == null ? "" : u.getPath());
    }

    private static String clean(String v) {
        return v.replace("<", "").replace(">", "");
    }

    private static String esc(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
