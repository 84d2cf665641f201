/*
 * Fetches trending or searched GIFs and stickers from the KLIPY API on a shared background pool
 * and returns a flat list of Results. load queues fetch. fetch builds the request URL from the
 * endpoint setting, the key, a per-install customer id and the country, then parses the data.data
 * array. From each item it keeps one full-size URL and one preview URL.
 */
package com.pelribex.fluffkeyboard;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KlipyClient {
public static final class Result {
public String id, title, provider = "KLIPY", url, preview, mime, type;
}
public interface Callback {
void done(List<Result> results, Exception error);
}
/**
 * Shared by every instance, with three threads. Callbacks run on these threads, not on the
 * caller's thread.
 */
private static final ExecutorService NET =
Executors.newFixedThreadPool(3);
private final Context context;
private final String key;
private final String customer;
public KlipyClient(Context context) {
// Keeps the application context so the client does not hold on to an activity.
this.context = context.getApplicationContext();
this.key = "YOUR_KLIPY_API_KEY";
SharedPreferences p =
context.getSharedPreferences("settings", Context.MODE_PRIVATE);
// Stable per-install customer id sent with every request
String c = p.getString("klipyCustomer", "");
// Created once and saved, so later instances and later launches reuse the same id.
if (c.isEmpty()) {
c = UUID.randomUUID().toString();
p.edit().putString("klipyCustomer", c).apply();
}
this.customer = c;
}
public void load(String type, String query, Callback cb) {
NET.execute(() -> {
try {
cb.done(fetch(type, query), null);
} catch (Exception e) {
// The callback fires once per load: with results and a null error, or with an empty list and the
// exception.
cb.done(Collections.emptyList(), e);
}
});
}
private List<Result> fetch(String type, String query) throws Exception {
if (key.isEmpty()) throw new IOException("KLIPY key missing");
// Any type other than "sticker" uses the GIF collection.
String bucket = "sticker".equals(type) ? "stickers" : "gifs";
String endpoint =
query == null || query.trim().isEmpty() ? "trending" : "search";
// Lowercased country code; a locale without a country sends "us".
String locale = Locale.getDefault().getCountry().toLowerCase(Locale.ROOT);
if (locale.isEmpty()) locale = "us";
String base = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("klipyEndpoint", "https://api.klipy.com").trim();
while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
StringBuilder url =
new StringBuilder(base + "/api/v1/")
.append(enc(key))
.append("/")
.append(bucket)
.append("/")
.append(endpoint)
.append("?page=1&per_page=24&customer_id=")
.append(enc(customer))
.append("&locale=")
.append(enc(locale))
.append("&content_filter=medium");
if ("search".equals(endpoint)) url.append("&q=").append(enc(query));
HttpURLConnection c =
(HttpURLConnection) new URL(url.toString()).openConnection();
c.setConnectTimeout(8000);
c.setReadTimeout(12000);
c.setRequestProperty("Accept", "application/json");
JSONArray rows;
try {
// A status other than 200 becomes an IOException. The finally block disconnects on success and
// failure alike.
if (c.getResponseCode() != 200)
throw new IOException("KLIPY HTTP " + c.getResponseCode());
rows =
new JSONObject(read(c.getInputStream()))
.getJSONObject("data")
.getJSONArray("data");
} finally {
c.disconnect();
}
List<Result> out = new ArrayList<>();
for (int i = 0; i < rows.length(); i++) {
JSONObject r = rows.getJSONObject(i);
JSONObject file = r.getJSONObject("file");
JSONObject hd = file.optJSONObject("hd"), sm = file.optJSONObject("sm");
// Stickers prefer webp then gif, and GIFs the reverse. Rows with neither usable hd format are
// skipped below.
JSONObject hdUse =
pick(
hd,
"sticker".equals(type)
? new String[] {"webp", "gif"}
: new String[] {"gif", "webp"});
JSONObject smUse = pick(sm, new String[] {"jpg", "webp", "gif"});
if (hdUse == null) continue;
Result x = new Result();
x.id = "klipy:" + r.optString("id", r.optString("slug"));
x.title = r.optString("title");
x.url = hdUse.optString("url");
// Without a usable small rendition, the preview reuses the full-size URL.
x.preview = smUse != null ? smUse.optString("url") : x.url;
// The MIME type comes from the URL extension only, so anything not ending in .webp is labeled
// image/gif.
x.mime = x.url.endsWith(".webp") ? "image/webp" : "image/gif";
x.type = type;
out.add(x);
}
return out;
}
/**
 * Returns the first format, in the given order, whose object has a non-empty url, or null if none
 * does.
 */
private static JSONObject pick(JSONObject parent, String[] order) {
if (parent == null) return null;
for (String k : order) {
JSONObject v = parent.optJSONObject(k);
if (v != null && !v.optString("url").isEmpty()) return v;
}
return null;
}
private static String enc(String v) throws Exception {
return URLEncoder.encode(v, StandardCharsets.UTF_8.name());
}
/**
 * Buffers the whole body in memory before decoding it as UTF-8.
 */
private static String read(InputStream in) throws Exception {
ByteArrayOutputStream b = new ByteArrayOutputStream();
byte[] x = new byte[8192];
int n;
while ((n = in.read(x)) > 0) b.write(x, 0, n);
return b.toString(StandardCharsets.UTF_8.name());
}
}
