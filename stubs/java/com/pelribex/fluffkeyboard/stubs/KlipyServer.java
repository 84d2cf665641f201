/*
 * Routes loopback HTTP requests by path shape: list filters the fixed catalogue by bucket and, for
 * search, by a case-insensitive substring of title plus tags, then builds media URLs from the
 * request's Host header, which image answers by drawing a 64x64 solid-colour GIF or JPEG.
 */
package com.pelribex.fluffkeyboard.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the KLIPY GIF and sticker API (the `klipyEndpoint` preference), on loopback:
 * `/api/v1/{key}/{gifs|stickers}/{trending|search}` over a small catalogue of titled, tagged items
 * whose solid-colour images it draws itself (GIF full size, JPEG preview) and serves.
 * Start on its own: KlipyServer PORT
 */
public final class KlipyServer {
    /** bucket, id, title, tags, colour */
    private static final String[][] CATALOGUE = {
        {"gifs", "g1", "Happy dance", "happy dance party", "#FF6A88"},
        {"gifs", "g2", "Cat wave", "cat hello wave", "#FFB347"},
        {"gifs", "g3", "Thumbs up", "yes ok good", "#4CAF50"},
        {"gifs", "g4", "Sleepy dog", "dog tired night", "#5C6BC0"},
        {"stickers", "s1", "Cat heart", "cat love heart", "#E91E63"},
        {"stickers", "s2", "Party hat", "party birthday", "#00BCD4"},
        {"stickers", "s3", "Coffee cup", "coffee morning", "#795548"},
    };
    private final HttpServer server;

    public KlipyServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange x) {
        try {
            String[] parts = x.getRequestURI().getPath().split("/");
            // /api/v1/{key}/{bucket}/{endpoint} or /media/{id}.{gif|jpg}
            if (parts.length == 6 && parts[1].equals("api") && parts[2].equals("v1") && !parts[3].isEmpty()) list(x, parts[4], parts[5]);
            else if (parts.length == 3 && parts[1].equals("media")) image(x, parts[2]);
            else KeyboardServer.send(x, 404, new JSONObject().put("error", "not found"));
        } catch (Exception e) {
            try { KeyboardServer.send(x, 500, new JSONObject().put("error", String.valueOf(e.getMessage()))); } catch (Exception ignored) {}
        }
    }

    private void list(HttpExchange x, String bucket, String endpoint) throws Exception {
        if (!endpoint.equals("trending") && !endpoint.equals("search")) { KeyboardServer.send(x, 404, new JSONObject().put("error", "not found")); return; }
        // An absent q becomes an empty string, which every item contains, so a search without q
        // returns the whole bucket.
        String q = query(x.getRequestURI().getRawQuery(), "q").toLowerCase(Locale.ROOT);
        JSONArray rows = new JSONArray();
        for (String[] item : CATALOGUE) {
            if (!item[0].equals(bucket)) continue;
            if (endpoint.equals("search") && !(item[2] + " " + item[3]).toLowerCase(Locale.ROOT).contains(q)) continue;
            String base = "http://" + x.getRequestHeaders().getFirst("Host") + "/media/" + item[1];
            rows.put(new JSONObject().put("id", item[1]).put("title", item[2]).put("file", new JSONObject()
                    .put("hd", new JSONObject().put("gif", new JSONObject().put("url", base + ".gif")))
                    .put("sm", new JSONObject().put("jpg", new JSONObject().put("url", base + ".jpg")))));
        }
        KeyboardServer.send(x, 200, new JSONObject().put("data", new JSONObject().put("data", rows)));
    }

    /** Draws the item's colour as a GIF or JPEG. */
    private void image(HttpExchange x, String name) throws Exception {
        String id = name.replaceAll("\\..*$", ""), ext = name.substring(name.lastIndexOf('.') + 1);
        for (String[] item : CATALOGUE) {
            if (!item[1].equals(id) || !(ext.equals("gif") || ext.equals("jpg"))) continue;
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(Color.decode(item[4]));
            g.fillRect(0, 0, 64, 64);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, ext.equals("gif") ? "gif" : "jpeg", out);
            KeyboardServer.send(x, 200, ext.equals("gif") ? "image/gif" : "image/jpeg", out.toByteArray());
            return;
        }
        KeyboardServer.send(x, 404, new JSONObject().put("error", "not found"));
    }

    private static String query(String raw, String name) {
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    public static void main(String[] args) throws Exception {
        System.out.println("KLIPY stand-in on http://localhost:" + new KlipyServer(Integer.parseInt(args[0])).port());
    }
}
