/*
 * Stand-in for the app's story server, its media servers and the music search site, for local
 * runs and tests. The real hosts cannot be reached here, so stubs/hosts maps all their names to
 * the loopback address and this one HTTP server answers for all of them, routing by path only
 * (the Host header is ignored). Every answer is computed from the request and the JSON files in
 * the data folder (categories.json, stories.json, websearch.json, menu.json, ads.json).
 *
 * Routes:
 *   POST /babyServer/touch_do.asp   story API (GBK form in, GBK JSON out)
 *   GET|HEAD /stories/<id>.mp3      audio of a story (a short generated WAV tone)
 *   GET|HEAD /audio/<id>.mp3        audio of a web-search entry
 *   GET /upfiles/catapics/<name>    category icon, GET /upfiles/ads/<name> ad picture (PNG)
 *   GET /music.so?query=<kw>        music search result page (GBK HTML)
 *   GET /down.so?id=<id>            download page of a web-search entry (GBK HTML)
 *   GET /pages/<name>.html          page of a menu or ad entry
 */
package storyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

public final class StoryServer {

    private static final Charset GBK = Charset.forName("GBK");
    private static final Pattern STORY_AUDIO = Pattern.compile("/stories/(-?\\d+)\\.mp3");
    private static final Pattern WEB_AUDIO = Pattern.compile("/audio/(-?\\d+)\\.mp3");
    private static final Pattern PICTURE = Pattern.compile("/upfiles/(catapics|ads)/([^/]+)");
    private static final Pattern PAGE = Pattern.compile("/pages/[^/]+\\.html");

    private static HttpServer server;

    private StoryServer() {
    }

    /** Starts serving on the loopback address, port ${storyserver.port:80}; does nothing if this or another copy already serves. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        int port = Integer.getInteger("storyserver.port", 80);
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            return; // another copy (e.g. from another classloader in this JVM) already serves
        } catch (IOException e) {
            throw new IllegalStateException("cannot start story server on port " + port, e);
        }
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "storyserver");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.createContext("/", StoryServer::handle);
        s.start();
        server = s;
    }

    public static void main(String[] a) throws InterruptedException {
        start();
        if (server == null) {
            System.out.println("story server: port " + Integer.getInteger("storyserver.port", 80) + " is already in use");
            return;
        }
        InetSocketAddress at = server.getAddress();
        System.out.println("story server listening on http://" + at.getAddress().getHostAddress() + ":" + at.getPort()
                + "/ with data from " + dataDir().toAbsolutePath());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- routing

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Matcher m;
            if (path.equals("/babyServer/touch_do.asp")) {
                api(ex);
            } else if (!method.equals("GET") && !method.equals("HEAD")) {
                send(ex, 405, "text/plain; charset=UTF-8", ("method not allowed: " + method).getBytes(StandardCharsets.UTF_8));
            } else if ((m = STORY_AUDIO.matcher(path)).matches()) {
                int id = Integer.parseInt(m.group(1));
                audio(ex, findById(readArray("stories.json"), id) != null, id);
            } else if ((m = WEB_AUDIO.matcher(path)).matches()) {
                int id = Integer.parseInt(m.group(1));
                audio(ex, findById(readArray("websearch.json"), id) != null, id);
            } else if ((m = PICTURE.matcher(path)).matches()) {
                send(ex, 200, "image/png", png(m.group(1) + "/" + m.group(2)));
            } else if (path.equals("/music.so")) {
                send(ex, 200, "text/html; charset=GBK", musicPage(query(ex).getOrDefault("query", "")).getBytes(GBK));
            } else if (path.equals("/down.so")) {
                downPage(ex, query(ex).get("id"));
            } else if (PAGE.matcher(path).matches()) {
                page(ex, path);
            } else {
                notFound(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- story API

    private static void api(HttpExchange ex) throws Exception {
        Map<String, String> form = query(ex);
        try (InputStream in = ex.getRequestBody()) {
            form.putAll(parseForm(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)));
        }
        String action = String.valueOf(form.get("Action"));
        int argLen = parseInt(form.get("ArgLen"), 0);
        List<String> args = new ArrayList<>();
        for (int i = 1; i <= argLen; i++) {
            args.add(form.get("Arg" + i));
        }
        Object answer;
        switch (action) {
            case "GetStoryCategorysWithNewVersion":
                answer = categories(args);
                break;
            case "GetStorysWithNewVersion":
                answer = storiesOf(args);
                break;
            case "SearchStorys":
                answer = search(args);
                break;
            case "GetMenu":
                answer = menu();
                break;
            case "GetAD":
                answer = ads();
                break;
            default:
                answer = error(1, "unknown Action: " + action);
        }
        // An empty string means "your version is current".
        String body = answer instanceof String ? (String) answer : json(answer);
        send(ex, 200, "text/html; charset=GBK", body.getBytes(GBK));
    }

    /** Children of Arg1 with listing version check against Arg2. */
    private static Object categories(List<String> args) throws Exception {
        if (args.size() < 1 || parseInt(args.get(0), null) == null) {
            return error(4, "Arg1 must be a category id");
        }
        int cid = parseInt(args.get(0), null);
        JSONArray cats = readArray("categories.json");
        JSONObject cat = findById(cats, cid);
        if (cat == null) {
            return error(2, "unknown category: " + cid);
        }
        List<JSONObject> children = childrenOf(cats, cid);
        if (children.isEmpty()) {
            return error(3, "category " + cid + " has no child categories");
        }
        int version = intOf(cat.get("Version"));
        if (args.size() > 1 && Integer.valueOf(version).equals(parseInt(args.get(1), null))) {
            return "";
        }
        JSONArray stories = readArray("stories.json");
        List<Object> items = new ArrayList<>();
        for (JSONObject c : children) {
            int id = intOf(c.get("Id"));
            int childCats = childrenOf(cats, id).size();
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("Id", id);
            item.put("Title", c.get("Title"));
            item.put("Total", childCats > 0 ? childCats : storiesIn(stories, id).size());
            item.put("HasChild", childCats > 0);
            item.put("IconUrl", text(c.get("IconUrl"), ""));
            item.put("Version", intOf(c.get("Version")));
            items.add(item);
        }
        return versioned(version, items);
    }

    /** Stories of Arg1 with listing version check against Arg2. */
    private static Object storiesOf(List<String> args) throws Exception {
        if (args.size() < 1 || parseInt(args.get(0), null) == null) {
            return error(4, "Arg1 must be a category id");
        }
        int cid = parseInt(args.get(0), null);
        JSONObject cat = findById(readArray("categories.json"), cid);
        if (cat == null) {
            return error(2, "unknown category: " + cid);
        }
        int version = intOf(cat.get("Version"));
        if (args.size() > 1 && Integer.valueOf(version).equals(parseInt(args.get(1), null))) {
            return "";
        }
        List<Object> items = new ArrayList<>();
        for (JSONObject s : storiesIn(readArray("stories.json"), cid)) {
            items.add(storyItem(s));
        }
        return versioned(version, items);
    }

    /** Stories whose title contains Arg2 (Arg1 is a category hint and is ignored). */
    private static Object search(List<String> args) throws Exception {
        String keyword = args.size() > 1 && args.get(1) != null ? args.get(1) : "";
        List<Object> items = new ArrayList<>();
        for (Object o : readArray("stories.json")) {
            JSONObject s = (JSONObject) o;
            if (String.valueOf(s.get("Title")).contains(keyword)) {
                items.add(storyItem(s));
            }
        }
        return items;
    }

    private static Object menu() throws Exception {
        JSONObject data = (JSONObject) read("menu.json");
        List<Object> sub = new ArrayList<>();
        for (Object o : (JSONArray) data.get("SubMenu")) {
            JSONObject e = (JSONObject) o;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("Name", String.valueOf(e.get("Name")));
            item.put("Info", String.valueOf(e.get("Info")));
            item.put("Url", String.valueOf(e.get("Url")));
            item.put("Id", String.valueOf(e.get("Id")));
            sub.add(item);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("MainTitle", String.valueOf(data.get("MainTitle")));
        answer.put("SubMenu", sub);
        return answer;
    }

    private static Object ads() throws Exception {
        List<Object> items = new ArrayList<>();
        for (Object o : readArray("ads.json")) {
            JSONObject e = (JSONObject) o;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("Pic", String.valueOf(e.get("Pic")));
            item.put("Url", String.valueOf(e.get("Url")));
            item.put("Title", String.valueOf(e.get("Title")));
            item.put("InZoom", Boolean.parseBoolean(String.valueOf(e.get("InZoom"))));
            item.put("Tag", text(e.get("Tag"), ""));
            items.add(item);
        }
        return items;
    }

    private static Map<String, Object> storyItem(JSONObject s) {
        int id = intOf(s.get("Id"));
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("Id", id);
        item.put("Title", s.get("Title"));
        item.put("Format", text(s.get("Format"), "mp3"));
        item.put("Size", 44 + TONE_RATE * TONE_SECONDS); // the length of tone(id)
        item.put("Duration", TONE_SECONDS);
        item.put("Url", s.get("Url"));
        return item;
    }

    private static Map<String, Object> versioned(int version, List<Object> items) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Version", version);
        answer.put("Items", items);
        return answer;
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Code", code);
        answer.put("Message", message);
        return answer;
    }

    /** JSON text without '<' or '>' (the app strips anything between them). */
    private static String json(Object value) {
        return JSONValue.toJSONString(value).replace("<", "\\u003c").replace(">", "\\u003e");
    }

    // ---------------------------------------------------------------- music search site

    private static String musicPage(String keyword) throws Exception {
        StringBuilder rows = new StringBuilder();
        int count = 0;
        for (Object o : readArray("websearch.json")) {
            JSONObject e = (JSONObject) o;
            if (!String.valueOf(e.get("Title")).contains(keyword)) {
                continue;
            }
            count++;
            int id = intOf(e.get("Id"));
            // Column numbers as the app counts them, starting at the cbbox cell.
            rows.append("<tr>\n")
                .append("<td  class=\"cbbox\"><input type=\"checkbox\" value=\"").append(id).append("\"/></td>\n") // 0
                .append("<td class=\"songname\"><a href=\"javascript:void(0)\">").append(html(e.get("Title"))).append("</a></td>\n") // 1
                .append("<td class=\"singer\">").append(html(e.get("Author"))).append("</td>\n") // 2
                .append("<td class=\"album\">").append(html(e.get("Album"))).append("</td>\n") // 3
                .append("<td class=\"lyric\">-</td>\n") // 4
                .append("<td class=\"listen\">-</td>\n") // 5
                .append("<td class=\"down\"><a href=\"javascript:void(0)\" onclick=\"window.open('/down.so?id=")
                .append(id).append("');return false;\">download</a></td>\n") // 6
                .append("<td class=\"fav\">-</td>\n") // 7
                .append("<td class=\"size\">").append(html(e.get("Size"))).append("</td>\n") // 8
                .append("<td class=\"format\">").append(html(e.get("Format"))).append("</td>\n") // 9
                .append("<td class=\"speed\"><span class=\"spdbar").append(intOf(e.get("Speed"))).append("\"></span></td>\n") // 10
                .append("</tr>\n");
        }
        return "<html>\n<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=GBK\">"
                + "<title>" + html(keyword) + "</title></head>\n<body>\n"
                + "<div class=\"summary\">" + count + " results for " + html(keyword) + "</div>\n"
                + "<table id=\"songlist\">\n" + rows + "</table>\n</body>\n</html>\n";
    }

    private static void downPage(HttpExchange ex, String idText) throws Exception {
        Integer id = parseInt(idText, null);
        JSONObject e = id == null ? null : findById(readArray("websearch.json"), id);
        if (e == null) {
            notFound(ex);
            return;
        }
        String page = "<html>\n<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=GBK\">"
                + "<title>" + html(e.get("Title")) + "</title></head>\n<body>\n"
                + "<h1>" + html(e.get("Title")) + " - " + html(e.get("Author")) + "</h1>\n"
                + "<div class=\"dl\"><a href=\"" + html(e.get("Url")) + "\">" + html(e.get("Title")) + "</a></div>\n"
                + "</body>\n</html>\n";
        send(ex, 200, "text/html; charset=GBK", page.getBytes(GBK));
    }

    // ---------------------------------------------------------------- pages, audio, pictures

    /** Page of the menu or ad entry whose Url has this path. */
    private static void page(HttpExchange ex, String path) throws Exception {
        List<String[]> entries = new ArrayList<>(); // {Url, title, text}
        for (Object o : (JSONArray) ((JSONObject) read("menu.json")).get("SubMenu")) {
            JSONObject e = (JSONObject) o;
            entries.add(new String[] {String.valueOf(e.get("Url")), String.valueOf(e.get("Name")), String.valueOf(e.get("Info"))});
        }
        for (Object o : readArray("ads.json")) {
            JSONObject e = (JSONObject) o;
            entries.add(new String[] {String.valueOf(e.get("Url")), String.valueOf(e.get("Title")), String.valueOf(e.get("Tag"))});
        }
        for (String[] e : entries) {
            if (path.equals(URI.create(e[0]).getPath())) {
                String page = "<!DOCTYPE html>\n<html>\n<head><meta charset=\"UTF-8\"><title>" + html(e[1]) + "</title></head>\n"
                        + "<body>\n<h1>" + html(e[1]) + "</h1>\n<p>" + html(e[2]) + "</p>\n</body>\n</html>\n";
                send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        notFound(ex);
    }

    private static void audio(HttpExchange ex, boolean known, int id) throws IOException {
        if (known) {
            send(ex, 200, "audio/wav", tone(id));
        } else {
            notFound(ex);
        }
    }

    /** Every story lasts this long. */
    private static final int TONE_SECONDS = 90;
    private static final int TONE_RATE = 8000;

    /** 8 kHz 8-bit mono WAV of TONE_SECONDS, pitch from the id. */
    static byte[] tone(int id) {
        int rate = TONE_RATE;
        int samples = rate * TONE_SECONDS;
        double hertz = 220 + 40 * Math.floorMod(id, 12);
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(out, 36 + samples, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(out, 16, 4); // fmt chunk size
        le(out, 1, 2);  // PCM
        le(out, 1, 2);  // mono
        le(out, rate, 4);
        le(out, rate, 4); // bytes per second
        le(out, 1, 2);  // block align
        le(out, 8, 2);  // bits per sample
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(out, samples, 4);
        for (int i = 0; i < samples; i++) {
            out.write((int) Math.round(128 + 90 * Math.sin(2 * Math.PI * hertz * i / rate)));
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >>> (8 * i));
        }
    }

    /** 48x48 solid-colour RGB PNG, colour from the name. */
    static byte[] png(String name) throws IOException {
        CRC32 hash = new CRC32();
        hash.update(name.getBytes(StandardCharsets.UTF_8));
        int rgb = (int) hash.getValue();
        int size = 48;
        byte[] raw = new byte[size * (1 + 3 * size)];
        for (int y = 0, p = 0; y < size; y++) {
            raw[p++] = 0; // filter: none
            for (int x = 0; x < size; x++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            packed.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.writeByte(8); // bit depth
        h.writeByte(2); // colour type: RGB
        h.writeByte(0); // compression
        h.writeByte(0); // filter
        h.writeByte(0); // interlace

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(d, "IHDR", header.toByteArray());
        chunk(d, "IDAT", packed.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- helpers

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=UTF-8", ("not found: " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8));
    }

    /** Query string parameters, GBK url-decoded as the app and the music site use. */
    private static Map<String, String> query(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        return raw == null ? new HashMap<>() : parseForm(raw);
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "GBK"), URLDecoder.decode(value, "GBK"));
        }
        return form;
    }

    private static Path dataDir() {
        return Path.of(System.getProperty("storyserver.data", "stubs/data"));
    }

    private static Object read(String file) throws Exception {
        try (Reader in = Files.newBufferedReader(dataDir().resolve(file), StandardCharsets.UTF_8)) {
            return new JSONParser().parse(in);
        }
    }

    private static JSONArray readArray(String file) throws Exception {
        return (JSONArray) read(file);
    }

    private static JSONObject findById(JSONArray items, int id) {
        for (Object o : items) {
            JSONObject item = (JSONObject) o;
            if (intOf(item.get("Id")) == id) {
                return item;
            }
        }
        return null;
    }

    private static List<JSONObject> childrenOf(JSONArray cats, int cid) {
        List<JSONObject> children = new ArrayList<>();
        for (Object o : cats) {
            JSONObject c = (JSONObject) o;
            if (c.get("Parent") != null && intOf(c.get("Parent")) == cid && intOf(c.get("Id")) != cid) {
                children.add(c);
            }
        }
        return children;
    }

    private static List<JSONObject> storiesIn(JSONArray stories, int cid) {
        List<JSONObject> in = new ArrayList<>();
        for (Object o : stories) {
            JSONObject s = (JSONObject) o;
            if (intOf(s.get("Category")) == cid) {
                in.add(s);
            }
        }
        return in;
    }

    private static int intOf(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
    }

    private static Integer parseInt(String text, Integer otherwise) {
        try {
            return text == null ? otherwise : Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static String text(Object value, String otherwise) {
        return value == null ? otherwise : String.valueOf(value);
    }

    private static String html(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
