package com.pelribex.fluffkeyboard.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the keyboard's own server (the `syncEndpoint` preference), on loopback, keeping
 * everything in memory: install registration and approval for one sync group, encrypted sync
 * blobs, the theme catalogue (from a data file), community uploads and theme background images.
 * Serves HTTPS when given a PKCS12 keystore.
 * Start on its own: KeyboardServer PORT [--approve-all] [--keystore FILE PASSWORD]
 */
public final class KeyboardServer {
    private final HttpServer server;
    private final boolean approveAll;
    private final String syncKey = UUID.randomUUID().toString();
    private final Set<String> approved = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> blobs = new ConcurrentHashMap<>();
    private final Map<String, String> owners = new ConcurrentHashMap<>();
    private final List<JSONObject> community = new CopyOnWriteArrayList<>();
    /** Uploaded files by path, each as {mime, bytes}. */
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();
    private final File themes;

    public KeyboardServer(int port, boolean approveAll, File themes, File keystore, String password) throws Exception {
        this.approveAll = approveAll;
        this.themes = themes;
        InetSocketAddress at = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (keystore == null) server = HttpServer.create(at, 0);
        else { HttpsServer https = HttpsServer.create(at, 0); https.setHttpsConfigurator(new HttpsConfigurator(tls(keystore, password))); server = https; }
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Approves the install showing this verification code. */
    public void approve(String code) { approved.add(code); }

    static SSLContext tls(File keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, password.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
            if (path.equals("/api/install/register") && method.equals("POST")) register(x);
            else if (path.startsWith("/api/sync/")) sync(x, path.substring("/api/sync/".length()), method);
            else if (path.equals("/api/themes")) send(x, 200, "application/json", Files.readAllBytes(themes.toPath()));
            else if (path.equals("/api/community") && method.equals("GET")) send(x, 200, new JSONObject().put("items", new JSONArray(community)));
            else if (path.equals("/api/community/upload") && method.equals("POST")) upload(x);
            else if (path.equals("/api/theme-assets/upload") && method.equals("POST")) themeAsset(x);
            else if (files.containsKey(path)) send(x, 200, (String) files.get(path)[0], (byte[]) files.get(path)[1]);
            else send(x, 404, new JSONObject().put("error", "not found"));
        } catch (Exception e) {
            try { send(x, 500, new JSONObject().put("error", String.valueOf(e.getMessage()))); } catch (Exception ignored) {}
        }
    }

    /** An install waits until approved; approved installs all get the group's one sync key. */
    private void register(HttpExchange x) throws Exception {
        String code = new JSONObject(body(x)).optString("code");
        boolean ok = approveAll || approved.contains(code);
        JSONObject out = new JSONObject().put("verified", ok);
        if (ok) out.put("syncKey", syncKey);
        send(x, 200, out);
    }

    /** Stores {updatedAt, blob} by kind and namespace; the first writer's token owns it. */
    private void sync(HttpExchange x, String key, String method) throws Exception {
        String token = x.getRequestHeaders().getFirst("Authorization");
        String owner = owners.get(key);
        if (token == null || !token.startsWith("Bearer ") || (owner != null && !owner.equals(token))) { send(x, 401, new JSONObject().put("error", "unauthorized")); return; }
        if (method.equals("GET")) {
            JSONObject stored = blobs.get(key);
            if (stored == null) send(x, 404, new JSONObject().put("error", "empty"));
            else send(x, 200, stored);
        } else if (method.equals("PUT")) {
            JSONObject in = new JSONObject(body(x));
            if (in.optString("blob").isEmpty()) { send(x, 400, new JSONObject().put("error", "blob required")); return; }
            owners.putIfAbsent(key, token);
            blobs.put(key, new JSONObject().put("updatedAt", in.optLong("updatedAt", System.currentTimeMillis())).put("blob", in.getString("blob")));
            send(x, 200, new JSONObject().put("ok", true));
        } else send(x, 405, new JSONObject().put("error", "method"));
    }

    /** Media (base64 data) or text art (content) becomes a catalogue item. */
    private void upload(HttpExchange x) throws Exception {
        JSONObject in = new JSONObject(body(x));
        String type = in.optString("type"), id = UUID.randomUUID().toString();
        JSONObject item = new JSONObject().put("id", id).put("type", type).put("uploader", in.optString("uploader", "Anonymous"))
                .put("title", in.optString("title", type)).put("tags", in.optString("tags"));
        if (type.equals("text_art")) {
            if (in.optString("content").isEmpty()) { send(x, 400, new JSONObject().put("error", "Text art is empty")); return; }
            item.put("content", in.getString("content"));
        } else if (type.equals("emote") || type.equals("sticker") || type.equals("gif")) {
            byte[] data = Base64.getDecoder().decode(in.optString("data"));
            if (data.length == 0) { send(x, 400, new JSONObject().put("error", "Image is empty")); return; }
            String url = "/community/" + id, mime = in.optString("mime", "image/png");
            files.put(url, new Object[] {mime, data});
            item.put("url", url).put("mime", mime).put("size", data.length);
        } else { send(x, 400, new JSONObject().put("error", "Unknown upload type: " + type)); return; }
        community.add(item);
        send(x, 200, new JSONObject().put("ok", true).put("id", id));
    }

    /** A theme background image, taken only from a member of the sync group. */
    private void themeAsset(HttpExchange x) throws Exception {
        if (!("Bearer " + hex(sha256("FluffKeyboard:auth:v1:" + syncKey))).equals(x.getRequestHeaders().getFirst("Authorization"))) { send(x, 401, new JSONObject().put("error", "unauthorized")); return; }
        JSONObject in = new JSONObject(body(x));
        byte[] data = Base64.getDecoder().decode(in.optString("data"));
        String mime = in.optString("mime", "image/png");
        if (data.length == 0) { send(x, 400, new JSONObject().put("error", "Image is empty")); return; }
        String url = "/theme-assets/" + hex(MessageDigest.getInstance("SHA-256").digest(data)) + "." + mime.substring(mime.indexOf('/') + 1);
        files.put(url, new Object[] {mime, data});
        send(x, 201, new JSONObject().put("url", url).put("mime", mime));
    }

    private static byte[] sha256(String text) throws Exception { return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)); }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    static String body(HttpExchange x) throws Exception {
        try (InputStream in = x.getRequestBody(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    static void send(HttpExchange x, int code, JSONObject json) throws Exception { send(x, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8)); }

    static void send(HttpExchange x, int code, String mime, byte[] data) throws Exception {
        x.getResponseHeaders().set("Content-Type", mime);
        x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = x.getResponseBody()) { out.write(data); }
    }

    public static void main(String[] args) throws Exception {
        List<String> a = List.of(args);
        int k = a.indexOf("--keystore");
        KeyboardServer s = new KeyboardServer(Integer.parseInt(args[0]), a.contains("--approve-all"), new File("stubs/themes.json"),
                k < 0 ? null : new File(args[k + 1]), k < 0 ? null : args[k + 2]);
        System.out.println("keyboard server stand-in on " + (k < 0 ? "http" : "https") + "://localhost:" + s.port());
    }
}
