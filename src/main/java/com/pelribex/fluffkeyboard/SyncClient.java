/*
 * Keeps the keyboard's local database and preferences in step with a remote server over HTTP. A
 * sync run is queued on one network thread. If no group key is stored, it first registers the
 * install to get one. Then, for each payload kind, it downloads the encrypted blob, merges it into
 * local tables or preferences, and uploads a fresh export. Shared kinds use a namespace derived
 * from the group alone, while device-scoped kinds use one derived from the group and this device's
 * id; media moves only on an unmetered network, and callers learn the outcome solely as a status
 * string through Callback.
 */
package com.pelribex.fluffkeyboard;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncClient {
    /**
     * Receives one human-readable status string per request; it is invoked on the network worker
     * thread, not on the thread that made the request.
     */
    public interface Callback { void done(String status); }
    /**
     * A single worker thread, so sync and verification requests run one at a time in submission
     * order and never touch the database or preferences in parallel.
     */
    private static final ExecutorService NET = Executors.newSingleThreadExecutor();
    /**
     * Timer thread used only to debounce requestAsync.
     */
    private static final ScheduledExecutorService DELAY = Executors.newSingleThreadScheduledExecutor();
    /**
     * Read and replaced only inside the synchronized requestAsync, so the class lock guards it.
     */
    private static ScheduledFuture<?> pending;

    /**
     * Debounces bursts: each call cancels a run still waiting and schedules a new one four seconds
     * out, so five quick calls yield one sync. cancel(false) lets a run that has already started
     * finish. The delayed task opens its own LocalStore and closes it from the callback, which
     * fires after syncNow's work on the network thread, whatever the status.
     */
    public static synchronized void requestAsync(Context context) {
        if (pending != null) pending.cancel(false);
        // The delayed task keeps only the application context, not the one passed in.
        Context app = context.getApplicationContext();
        pending = DELAY.schedule(() -> {
            LocalStore ownStore = new LocalStore(app);
            new SyncClient(app, ownStore).syncNow(s -> ownStore.close());
        }, 4, TimeUnit.SECONDS);
    }

    private final Context context;
    private final LocalStore store;
    private final SharedPreferences prefs;
    private final SecretStore secrets;

    /**
     * The caller owns the given store; only the instance built by requestAsync closes its store.
     */
    public SyncClient(Context context, LocalStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
        // The same preferences file supplies the endpoint and receives verification status, sync
        // timestamps and synced settings.
        prefs = this.context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        secrets = new SecretStore(this.context);
    }

    /**
     * Same code that appears in the pending-verification status messages.
     */
    public static String verificationCode(Context context) { return DeviceIdentity.code(context); }

    /**
     * Registers only to report status, but a verified response also stores the group key as a side
     * effect, so a later syncNow skips registration.
     */
    public void checkVerification(Callback callback) {
        NET.execute(() -> {
            try {
                String group = registerInstall();
                callback.done(group == null
                        ? "Awaiting server verification: " + DeviceIdentity.code(context)
                        : "Verified. Sync is ready.");
            } catch (Exception e) {
                callback.done("Verification check failed: " + e.getMessage());
            }
        });
    }

    /**
     * Order of steps: theme and settings first, then device data, core clipboard and folders, and
     * shared pins, with media last and only when unmetered. Any exception stops the remaining
     * steps, so kinds earlier in the run may already be uploaded when a failure status is
     * reported.
     */
    public void syncNow(Callback callback) {
        NET.execute(() -> {
            try {
                // An empty stored key means not yet registered; registerInstall returns null while
                // the server has not verified this install.
                String group = secrets.get("syncGroup");
                if (group.isEmpty()) group = registerInstall();
                if (group == null) {
                    callback.done("Awaiting server verification: " + DeviceIdentity.code(context));
                    return;
                }
                syncDeviceTheme(group);
                syncDeviceSettings(group);
                syncDeviceData(group);
                syncCore(group);
                syncSharedPins(group);
                // Media payloads can be large, so they wait for an unmetered active network; the
                // final message checks the network again to choose its wording.
                if (isUnmetered()) {
                    syncAssets(group);
                    syncDeviceAssets(group);
                }
                // lastSync and verifyStatus are among the keys settingsJson skips, so these values
                // stay local to each device.
                prefs.edit()
                        .putLong("lastSync", System.currentTimeMillis())
                        .putString("verifyStatus", "Verified").apply();
                callback.done(isUnmetered()
                        ? "Sync complete"
                        : "Core sync complete; media waits for Wi-Fi");
            } catch (Exception e) {
                callback.done("Sync failed: " + e.getMessage());
            }
        });
    }

    /**
     * Reads the endpoint on every call and strips every trailing slash, so a value ending in two
     * slashes loses both and the paths appended later start with exactly one.
     */
    private String base() {
        String url = prefs.getString("syncEndpoint", "https://sync.example").trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    /**
     * Posts the device identity JSON and expects HTTP 200 with a verified flag; any other status
     * throws. A pending install returns null without touching the stored key. A verified one must
     * carry a non-empty syncKey, which is saved as the group and returned.
     */
    private String registerInstall() throws Exception {
        byte[] body = DeviceIdentity.json(context).toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection c = (HttpURLConnection) new URL(base() + "/api/install/register").openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(8000); c.setReadTimeout(12000); c.setDoOutput(true);
        c.setRequestProperty("Content-Type","application/json"); c.setRequestProperty("Accept","application/json");
        c.setFixedLengthStreamingMode(body.length);
        try (OutputStream out=c.getOutputStream()) { out.write(body); }
        int code = c.getResponseCode();
        if (code != 200) throw new IOException("install verify HTTP " + code);
        JSONObject json = new JSONObject(read(c.getInputStream()));
        boolean verified = json.optBoolean("verified", false);
        // Status and check time are recorded before the verified branch, so a pending answer is
        // also written.
        prefs.edit()
                .putString("verifyStatus", verified ? "Verified" : "Pending")
                .putLong("lastVerifyCheck", System.currentTimeMillis())
                .apply();
        if (!verified) return null;
        String group = json.optString("syncKey", "");
        if (group.isEmpty()) throw new IOException("verified install missing sync key");
        secrets.put("syncGroup", group);
        return group;
    }

    /**
     * Pull, merge, push: remote rows are merged first, so the upload carries both sides. A 404
     * gives a null remote, skips the merge and uploads local data as is.
     */
    private void syncCore(String group) throws Exception {
        Remote remote = get("core", group);
        exportCore();
        if (remote != null) mergeCore(new JSONObject(SyncCrypto.decrypt(group, remote.blob)));
        put("core", group, exportCore().toString());
    }

    /**
     * Only text clipboard entries and folders of the four listed types go here. Other folder types
     * travel in the device-scoped payload, so the two WHERE clauses split folders by type with no
     * overlap.
     */
    private JSONObject exportCore() throws Exception {
        JSONObject root = new JSONObject();
        root.put("version", 2);
        root.put("generatedAt", System.currentTimeMillis());
        SQLiteDatabase db = store.getReadableDatabase();
        root.put("clipboard", rows(db, "SELECT text,html,mime,title,folder,pinned,use_count,created,updated FROM clipboard WHERE text IS NOT NULL", new String[0]));
        root.put("folders", rows(db, "SELECT type,name,sort_order FROM folders WHERE type IN ('clipboard','gif','emote','emoji')", new String[0]));
        return root;
    }

    /**
     * Device-scoped payload: the folder types not in the core list, plus shortcuts and the word,
     * bigram and trigram statistics.
     */
    private JSONObject exportDeviceData() throws Exception {
        JSONObject root = new JSONObject();
        root.put("version", 1);
        root.put("generatedAt", System.currentTimeMillis());
        SQLiteDatabase db = store.getReadableDatabase();
        root.put("folders", rows(db, "SELECT type,name,sort_order FROM folders WHERE type NOT IN ('clipboard','gif','emote','emoji')", new String[0]));
        root.put("shortcuts", rows(db, "SELECT shortcut,expansion,use_count,updated FROM shortcuts", new String[0]));
        root.put("words", rows(db, "SELECT word,count,last_used FROM words", new String[0]));
        root.put("bigrams", rows(db, "SELECT prev,next,count,last_used FROM bigrams", new String[0]));
        root.put("trigrams", rows(db, "SELECT prev2,prev1,next,count,last_used FROM trigrams", new String[0]));
        return root;
    }

    /**
     * All five merges share one transaction, so an exception in any of them rolls every table
     * back.
     */
    private void mergeDeviceData(JSONObject remote) throws Exception {
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        try {
            mergeFolders(db, remote.optJSONArray("folders"));
            mergeShortcuts(db, remote.optJSONArray("shortcuts"));
            mergeWords(db, remote.optJSONArray("words"));
            mergeBigrams(db, remote.optJSONArray("bigrams"));
            mergeTrigrams(db, remote.optJSONArray("trigrams"));
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Keys that make up the theme. Only the device-theme payload carries them: settingsJson leaves
     * them out, applySettings ignores them and applyThemeSettings accepts nothing else.
     */
    private static final Set<String> THEME_KEYS = new HashSet<>(Arrays.asList("themeId","themeName","bg","key","pressed","text","secondaryText","accent","border","gradStart","gradEnd","keyGradStart","keyGradEnd","pressedGradStart","pressedGradEnd","textGradStart","textGradEnd","secondaryGradStart","secondaryGradEnd","accentGradStart","accentGradEnd","borderGradStart","borderGradEnd","font","gradient","transparent","keyGradient","pressedGradient","textGradient","secondaryGradient","accentGradient","borderGradient","bgAnimated","keyAnimated","pressedAnimated","textAnimated","secondaryAnimated","accentAnimated","borderAnimated","keyAlpha","bgAlpha","imageAlpha","textSp","symbolSp","radius","borderWidth","heightScale","animated","themeFavorites"));
    /**
     * Exports every preference except theme keys and local bookkeeping or device-bound values:
     * sync, update and verify timestamps, the endpoint, pending update state, the two update
     * markers, klipyCustomer and imageUri. The prefix checks drop any key starting with lastSync
     * or pendingUpdate.
     */
    private JSONObject settingsJson() throws Exception {
        JSONObject root = new JSONObject();
        for (Map.Entry<String,?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            if (THEME_KEYS.contains(key) || key.startsWith("lastSync") || key.startsWith("pendingUpdate") || key.equals("lastUpdateCheck") || key.equals("lastVerifyCheck") || key.equals("verifyStatus") || key.equals("syncEndpoint") || key.equals("settingsUpdated") || key.equals("themeUpdated") || key.equals("klipyCustomer") || key.equals("imageUri")) continue;
            putJson(root, key, entry.getValue());
        }
        return root;
    }
    /**
     * The per-device namespace keeps each device's data apart under the same group.
     */
    private void syncDeviceData(String group) throws Exception {
        String namespace = SyncCrypto.deviceNamespace(group, DeviceIdentity.deviceId(context));
        Remote remote = get("device-data", group, namespace);
        if (remote != null) mergeDeviceData(new JSONObject(SyncCrypto.decrypt(group, remote.blob)));
        put("device-data", group, namespace, exportDeviceData().toString());
    }
    private JSONObject themeSettingsJson() throws Exception {
        JSONObject root = new JSONObject();
        Map<String,?> all = prefs.getAll();
        for (String key : THEME_KEYS) {
            Object value = all.get(key);
            if (value != null) putJson(root, key, value);
        }
        return root;
    }
    /**
     * String sets become JSON arrays here; putPref turns arrays back into string sets when
     * settings are applied.
     */
    private static void putJson(JSONObject root, String key, Object value) throws Exception {
        if (value instanceof Set<?>) root.put(key, new JSONArray((Set<?>) value));
        else root.put(key, value);
    }
    /**
     * Last writer wins on a timestamp. The wrapper's updatedAt, or the server's updatedAt if it is
     * absent, is compared with the local settingsUpdated, and only a strictly newer remote is
     * applied and adopted as the local time.
     */
    private void syncDeviceSettings(String group) throws Exception {
        String ns = SyncCrypto.deviceNamespace(group, DeviceIdentity.deviceId(context));
        Remote remote = get("device-settings", group, ns);
        long localUpdated = prefs.getLong("settingsUpdated", 0);
        if (remote != null) {
            JSONObject wrapper = new JSONObject(SyncCrypto.decrypt(group, remote.blob));
            long remoteUpdated = wrapper.optLong("updatedAt", remote.updated);
            if (remoteUpdated > localUpdated) { applySettings(wrapper.optJSONObject("settings")); localUpdated = remoteUpdated; prefs.edit().putLong("settingsUpdated", localUpdated).apply(); }
        }
        // The upload is stamped max(local, now) so the stored time never goes backwards: local
        // 5000 with a clock reading 4000 uploads 5000, and the same value is saved locally.
        JSONObject wrapper = new JSONObject(); long now = Math.max(localUpdated, System.currentTimeMillis());
        wrapper.put("version",1); wrapper.put("deviceId", DeviceIdentity.deviceId(context)); wrapper.put("updatedAt", now); wrapper.put("settings", settingsJson());
        put("device-settings", group, ns, wrapper.toString()); prefs.edit().putLong("settingsUpdated", now).apply();
    }
    /**
     * Same timestamp rule as syncDeviceSettings, but over THEME_KEYS with its own themeUpdated
     * marker, so theme and other settings resolve conflicts independently.
     */
    private void syncDeviceTheme(String group) throws Exception {
        String ns = SyncCrypto.deviceNamespace(group, DeviceIdentity.deviceId(context));
        Remote remote = get("device-theme", group, ns);
        long localUpdated = prefs.getLong("themeUpdated", 0);
        if (remote != null) {
            JSONObject wrapper = new JSONObject(SyncCrypto.decrypt(group, remote.blob));
            long remoteUpdated = wrapper.optLong("updatedAt", remote.updated);
            if (remoteUpdated > localUpdated) { applyThemeSettings(wrapper.optJSONObject("settings")); localUpdated = remoteUpdated; prefs.edit().putLong("themeUpdated", localUpdated).apply(); }
        }
        JSONObject wrapper = new JSONObject(); long now = Math.max(localUpdated, System.currentTimeMillis());
        wrapper.put("version",1); wrapper.put("deviceId", DeviceIdentity.deviceId(context)); wrapper.put("updatedAt", now); wrapper.put("settings", themeSettingsJson());
        put("device-theme", group, ns, wrapper.toString()); prefs.edit().putLong("themeUpdated", now).apply();
    }
    /**
     * Turns each result row into a JSON object keyed by column name, keeping SQLite's storage
     * class: NULL becomes JSON null, integers become long, floats become double, and any other
     * type goes through getString.
     */
    private JSONArray rows(SQLiteDatabase db, String sql, String[] args) throws Exception {
        JSONArray out = new JSONArray();
        try (Cursor c = db.rawQuery(sql, args)) {
            String[] names = c.getColumnNames();
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i=0;i<names.length;i++) switch (c.getType(i)) {
                    case Cursor.FIELD_TYPE_NULL: row.put(names[i], JSONObject.NULL); break;
                    case Cursor.FIELD_TYPE_INTEGER: row.put(names[i], c.getLong(i)); break;
                    case Cursor.FIELD_TYPE_FLOAT: row.put(names[i], c.getDouble(i)); break;
                    default: row.put(names[i], c.getString(i));
                }
                out.put(row);
            }
        }
        return out;
    }

    /**
     * Clipboard and shared folders merge in one transaction, so a failure leaves both unchanged.
     */
    private void mergeCore(JSONObject remote) throws Exception {
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        try {
            mergeClipboard(db, remote.optJSONArray("clipboard"));
            mergeFolders(db, remote.optJSONArray("folders"));
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Matches remote rows to local text clips by exact text, ignoring file-backed clips and
     * skipping empty text. The local row wins only when strictly newer: local 101 against remote
     * 100 is skipped, while 100 against 100 overwrites. A row with no match is inserted, and
     * created falls back to the remote updated time.
     */
    private void mergeClipboard(SQLiteDatabase db, JSONArray rows) throws Exception {
        if (rows == null) return;
        for (int i=0;i<rows.length();i++) {
            JSONObject row = rows.getJSONObject(i); String text = row.optString("text", "");
            if (text.isEmpty()) continue; long updated = row.optLong("updated", 0);
            long localId = -1, localUpdated = -1;
            try (Cursor c = db.rawQuery("SELECT id,updated FROM clipboard WHERE text=? AND file_path IS NULL LIMIT 1", new String[]{text})) {
                if (c.moveToFirst()) { localId=c.getLong(0); localUpdated=c.getLong(1); }
            }
            if (localUpdated > updated) continue;
            ContentValues v = new ContentValues(); v.put("text", text); putNullable(v,"html",row); v.put("mime", row.optString("mime", "text/plain"));
            putNullable(v,"title",row); v.put("folder", row.optString("folder", "")); v.put("pinned", row.optInt("pinned", 0));
            v.put("use_count", row.optInt("use_count", 0)); v.put("created", row.optLong("created", updated)); v.put("updated", updated);
            if (localId >= 0) db.update("clipboard", v, "id=?", new String[]{String.valueOf(localId)});
            else db.insert("clipboard", null, v);
        }
    }

    /**
     * Folders are only added: with CONFLICT_IGNORE, a row that violates a constraint of the
     * folders table is dropped rather than updating the existing one, so local sort_order is kept.
     */
    private void mergeFolders(SQLiteDatabase db, JSONArray rows) throws Exception {
        if (rows == null) return;
        for (int i=0;i<rows.length();i++) {
            JSONObject row=rows.getJSONObject(i); ContentValues v=new ContentValues();
            v.put("type",row.optString("type")); v.put("name",row.optString("name")); v.put("sort_order",row.optInt("sort_order"));
            db.insertWithOnConflict("folders", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Keyed by shortcut text and replaced wholesale unless the local row is strictly newer. A
     * missing remote updated reads as 0, which still beats a missing local row at -1.
     */
    private void mergeShortcuts(SQLiteDatabase db, JSONArray rows) throws Exception {
        if (rows == null) return;
        for (int i=0;i<rows.length();i++) {
            JSONObject row=rows.getJSONObject(i); String shortcut=row.optString("shortcut"); long updated=row.optLong("updated"); long local=-1;
            try (Cursor c=db.rawQuery("SELECT updated FROM shortcuts WHERE shortcut=?", new String[]{shortcut})) { if(c.moveToFirst()) local=c.getLong(0); }
            if (local > updated) continue;
            ContentValues v=new ContentValues(); v.put("shortcut",shortcut); v.put("expansion",row.optString("expansion")); v.put("use_count",row.optInt("use_count")); v.put("updated",updated);
            db.insertWithOnConflict("shortcuts", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Uses the same strictly-newer check on last_used. The stored count is the larger of the local
     * and remote values (remote defaults to 1) rather than their sum, so local 7 with remote 4
     * stores 7 with the remote last_used.
     */
    private void mergeWords(SQLiteDatabase db, JSONArray rows) throws Exception {
        if (rows == null) return;
        for (int i=0;i<rows.length();i++) {
            JSONObject row=rows.getJSONObject(i); String word=row.optString("word"); long remoteLast=row.optLong("last_used"); int count=0; long localLast=-1;
            try (Cursor c=db.rawQuery("SELECT count,last_used FROM words WHERE word=?", new String[]{word})) { if(c.moveToFirst()){ count=c.getInt(0); localLast=c.getLong(1);} }
            if (localLast > remoteLast) continue;
            ContentValues v=new ContentValues(); v.put("word",word); v.put("count", Math.max(count,row.optInt("count",1))); v.put("last_used",remoteLast);
            db.insertWithOnConflict("words", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Same rule as mergeWords, keyed by the prev and next pair.
     */
    private void mergeBigrams(SQLiteDatabase db, JSONArray rows) throws Exception {
        if (rows == null) return;
        for (int i=0;i<rows.length();i++) {
            JSONObject row=rows.getJSONObject(i); String prev=row.optString("prev"), next=row.optString("next"); long remoteLast=row.optLong("last_used"); int count=0; long localLast=-1;
            try (Cursor c=db.rawQuery("SELECT count,last_used FROM bigrams WHERE prev=? AND next=?", new String[]{prev,next})) { if(c.moveToFirst()){ count=c.getInt(0); localLast=c.getLong(1);} }
            if (localLast > remoteLast) continue;
            ContentValues v=new ContentValues(); v.put("prev",prev); v.put("next",next); v.put("count", Math.max(count,row.optInt("count",1))); v.put("last_used",remoteLast);
            db.insertWithOnConflict("bigrams", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Same rule as mergeWords, keyed by the prev2, prev1 and next triple.
     */
    private void mergeTrigrams(SQLiteDatabase db, JSONArray rows) throws Exception {
        if (rows == null) return;
        for (int i=0;i<rows.length();i++) {
            JSONObject row=rows.getJSONObject(i); String prev2=row.optString("prev2"), prev1=row.optString("prev1"), next=row.optString("next"); long remoteLast=row.optLong("last_used"); int count=0; long localLast=-1;
            try (Cursor c=db.rawQuery("SELECT count,last_used FROM trigrams WHERE prev2=? AND prev1=? AND next=?", new String[]{prev2,prev1,next})) { if(c.moveToFirst()){ count=c.getInt(0); localLast=c.getLong(1);} }
            if (localLast > remoteLast) continue;
            ContentValues v=new ContentValues(); v.put("prev2",prev2); v.put("prev1",prev1); v.put("next",next); v.put("count", Math.max(count,row.optInt("count",1))); v.put("last_used",remoteLast);
            db.insertWithOnConflict("trigrams", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Collects every remote setting except theme keys, imageUri and themeUpdated into one editor
     * and applies it once at the end; keys absent remotely are left untouched locally.
     */
    private void applySettings(JSONObject settings) throws Exception {
        if (settings == null) return; SharedPreferences.Editor e=prefs.edit();
        Iterator<String> keys=settings.keys();
        while(keys.hasNext()){
            String key=keys.next();
            if (THEME_KEYS.contains(key) || key.equals("imageUri") || key.equals("themeUpdated")) continue;
            putPref(e,key,settings.get(key));
        }
        e.apply();
    }

    /**
     * Applies only keys found in THEME_KEYS; anything else in the theme payload is ignored.
     */
    private void applyThemeSettings(JSONObject settings) throws Exception {
        if (settings == null) return; SharedPreferences.Editor e=prefs.edit();
        Iterator<String> keys=settings.keys();
        while(keys.hasNext()){ String key=keys.next(); if(THEME_KEYS.contains(key)) putPref(e,key,settings.get(key)); }
        e.apply();
    }
    /**
     * Keys that PreferenceSanitizer marks as float or int are coerced to that type, defaulting to
     * 0, whatever JSON type arrived, because JSON numbers come back as Integer, Long or Double.
     * Otherwise the JSON type decides: Boolean, Integer and Long map directly, other numbers
     * become float, arrays become string sets, and anything else is stored as its string form.
     */
    private static void putPref(SharedPreferences.Editor e,String key,Object value) throws Exception { if(PreferenceSanitizer.isFloat(key)) e.putFloat(key, PreferenceSanitizer.floatValue(value, 0)); else if(PreferenceSanitizer.isInt(key)) e.putInt(key, PreferenceSanitizer.intValue(value, 0)); else if(value instanceof Boolean)e.putBoolean(key,(Boolean)value); else if(value instanceof Integer)e.putInt(key,(Integer)value); else if(value instanceof Long)e.putLong(key,(Long)value); else if(value instanceof Number)e.putFloat(key,((Number)value).floatValue()); else if(value instanceof JSONArray){Set<String> s=new HashSet<>();JSONArray a=(JSONArray)value;for(int i=0;i<a.length();i++)s.add(a.getString(i));e.putStringSet(key,s);} else e.putString(key,String.valueOf(value)); }

    /**
     * Pins live in the group-wide namespace, so every device in the group shares them.
     */
    private void syncSharedPins(String group) throws Exception {
        Remote remote = get("pins", group);
        if (remote != null) mergePins(new JSONObject(SyncCrypto.decrypt(group, remote.blob)));
        put("pins", group, exportPins().toString());
    }

    /**
     * Exports the clips that store.clips returns for these arguments, capped at 100000, skipping
     * those without text. The use count travels under the key uses.
     */
    private JSONObject exportPins() throws Exception {
        JSONObject root=new JSONObject(); root.put("version",1); root.put("updatedAt",System.currentTimeMillis());
        JSONArray pins=new JSONArray();
        for (LocalStore.Clip clip : store.clips("", true, "", 0, 100000)) {
            if (clip.text == null) continue;
            JSONObject row=new JSONObject(); row.put("text",clip.text); row.put("html",clip.html==null?JSONObject.NULL:clip.html); row.put("mime",clip.mime); row.put("title",clip.title==null?JSONObject.NULL:clip.title); row.put("folder",clip.folder); row.put("uses",clip.uses); row.put("updated",clip.updated); pins.put(row);
        }
        root.put("pins", pins); return root;
    }

    /**
     * Same text matching and newer-wins rule as mergeClipboard, but every merged row is forced
     * pinned and created is set to the remote updated time. Runs in its own transaction.
     */
    private void mergePins(JSONObject remote) throws Exception {
        JSONArray pins=remote.optJSONArray("pins"); if(pins==null)return; SQLiteDatabase db=store.getWritableDatabase(); db.beginTransaction();
        try { for(int i=0;i<pins.length();i++){JSONObject row=pins.getJSONObject(i); String text=row.optString("text"); if(text.isEmpty())continue; long updated=row.optLong("updated"); long localId=-1, localUpdated=-1; try(Cursor c=db.rawQuery("SELECT id,updated FROM clipboard WHERE text=? AND file_path IS NULL LIMIT 1",new String[]{text})){if(c.moveToFirst()){localId=c.getLong(0);localUpdated=c.getLong(1);}} if(localUpdated>updated)continue; ContentValues v=new ContentValues(); v.put("text",text); putNullable(v,"html",row); v.put("mime",row.optString("mime","text/plain")); putNullable(v,"title",row); v.put("folder",row.optString("folder","")); v.put("pinned",1); v.put("use_count",row.optInt("uses")); v.put("created",updated); v.put("updated",updated); if(localId>=0)db.update("clipboard",v,"id=?",new String[]{String.valueOf(localId)}); else db.insert("clipboard",null,v);} db.setTransactionSuccessful(); } finally { db.endTransaction(); }
    }

    // Files over 8 MiB, or that would push the payload past 24 MiB, are skipped.
    private JSONObject exportAssets(boolean shared) throws Exception { JSONObject root=new JSONObject(); root.put("version",2); root.put("updatedAt",System.currentTimeMillis()); JSONArray items=new JSONArray(); long total=0; SQLiteDatabase db=store.getReadableDatabase(); try(Cursor c=db.rawQuery("SELECT id,type,provider,title,folder,url,mime,tags,favorite,pinned,use_count,updated FROM media WHERE url IS NOT NULL AND provider NOT LIKE 'FluffBoard%'",null)){while(c.moveToNext()){ String type=c.getString(1); if(shared!=globalMediaType(type))continue; File f=new File(c.getString(5)); if(!f.isFile()||f.length()>8*1024*1024||total+f.length()>24*1024*1024)continue; byte[] bytes=readFile(f); total+=bytes.length; JSONObject o=new JSONObject(); o.put("kind","media");o.put("id",c.getString(0));o.put("type",type);o.put("provider",c.getString(2));o.put("title",c.getString(3));o.put("folder",c.getString(4));o.put("mime",c.getString(6));o.put("tags",c.getString(7));o.put("favorite",c.getInt(8));o.put("pinned",c.getInt(9));o.put("uses",c.getInt(10));o.put("updated",c.getLong(11));o.put("name",f.getName());o.put("data",Base64.encodeToString(bytes,Base64.NO_WRAP));items.put(o);} }
        // Only the shared payload also carries file-backed clipboard entries. They use the same
        // running total as the media above, so the overall cap covers both: with 20 MiB already
        // packed, a 5 MiB file is skipped but a later 3 MiB one still fits.
        if(shared){try(Cursor c=db.rawQuery("SELECT title,mime,file_path,folder,pinned,use_count,created,updated FROM clipboard WHERE file_path IS NOT NULL",null)){while(c.moveToNext()){ File f=new File(c.getString(2)); if(!f.isFile()||f.length()>8*1024*1024||total+f.length()>24*1024*1024)continue; byte[] bytes=readFile(f); total+=bytes.length; JSONObject o=new JSONObject(); o.put("kind","clip");o.put("title",c.getString(0));o.put("mime",c.getString(1));o.put("folder",c.getString(3));o.put("pinned",c.getInt(4));o.put("uses",c.getInt(5));o.put("created",c.getLong(6));o.put("updated",c.getLong(7));o.put("name",f.getName());o.put("data",Base64.encodeToString(bytes,Base64.NO_WRAP));items.put(o);} } }
        root.put("items",items); return root; }

    /**
     * Decides which payload a media type belongs to: gif, emote and emoji go to the shared assets,
     * every other type to the device assets. Both export and merge filter with it.
     */
    private static boolean globalMediaType(String type) { return "gif".equals(type) || "emote".equals(type) || "emoji".equals(type); }
    /**
     * Writes each item's decoded bytes under filesDir/synced or filesDir/device-synced and points
     * the row at that file. Media rows match by id and are replaced unless the local row is
     * strictly newer. File clips have no id, so they match on title and mime and are inserted only
     * when strictly newer than the newest local match; equal times skip. No transaction wraps this
     * loop, so rows merged before a failure remain.
     */
    private void mergeAssets(JSONObject remote, boolean shared) throws Exception {
        JSONArray items=remote.optJSONArray("items"); if(items==null)return;
        File dir=new File(context.getFilesDir(),shared?"synced":"device-synced"); dir.mkdirs();
        SQLiteDatabase db=store.getWritableDatabase();
        for(int i=0;i<items.length();i++){ JSONObject o=items.getJSONObject(i); String kind=o.optString("kind"), data=o.optString("data"); if(data.isEmpty())continue; long updated=o.optLong("updated"); if("media".equals(kind)){ String type=o.optString("type"); if(shared!=globalMediaType(type))continue; String id=o.optString("id"); long local=-1; try(Cursor c=db.rawQuery("SELECT updated FROM media WHERE id=?",new String[]{id})){if(c.moveToFirst())local=c.getLong(0);} if(local>updated)continue; File file=writeAsset(dir,id,o.optString("name"),data); ContentValues v=new ContentValues(); v.put("id",id);v.put("type",type);v.put("provider",o.optString("provider","SYNC"));putNullable(v,"title",o);v.put("folder",o.optString("folder",""));v.put("url",file.getAbsolutePath());v.put("preview",file.getAbsolutePath());v.put("mime",o.optString("mime","application/octet-stream"));putNullable(v,"tags",o);v.put("favorite",o.optInt("favorite"));v.put("pinned",o.optInt("pinned"));v.put("use_count",o.optInt("uses"));v.put("created",updated);v.put("updated",updated);db.insertWithOnConflict("media",null,v,SQLiteDatabase.CONFLICT_REPLACE); }
            else if(shared&&"clip".equals(kind)){ String title=o.optString("title"), mime=o.optString("mime"); long local=-1; try(Cursor c=db.rawQuery("SELECT MAX(updated) FROM clipboard WHERE title=? AND mime=? AND file_path IS NOT NULL",new String[]{title,mime})){if(c.moveToFirst())local=c.getLong(0);} if(local>=updated)continue; File file=writeAsset(dir,title,o.optString("name"),data); ContentValues v=new ContentValues(); v.put("file_path",file.getAbsolutePath());v.put("mime",mime);v.put("title",title);v.put("folder",o.optString("folder",""));v.put("pinned",o.optInt("pinned"));v.put("use_count",o.optInt("uses"));v.put("created",o.optLong("created",updated));v.put("updated",updated);db.insert("clipboard",null,v); } }
    }
    /**
     * Shared media uses the group namespace and, like the other kinds, merges before uploading a
     * fresh export.
     */
    private void syncAssets(String group) throws Exception { exportAssets(true); Remote remote=get("assets",group); if(remote!=null)mergeAssets(new JSONObject(SyncCrypto.decrypt(group,remote.blob)),true); put("assets",group,exportAssets(true).toString()); }
    /**
     * Device media uses the per-device namespace, so non-shared media types stay with this
     * device's entry.
     */
    private void syncDeviceAssets(String group) throws Exception { String ns=SyncCrypto.deviceNamespace(group, DeviceIdentity.deviceId(context)); exportAssets(false); Remote remote=get("device-assets",group,ns); if(remote!=null)mergeAssets(new JSONObject(SyncCrypto.decrypt(group,remote.blob)),false); put("device-assets",group,ns,exportAssets(false).toString()); }
    /**
     * The file name is the owner and the original name joined by an underscore, with every
     * character other than letters, digits, dot, underscore and hyphen replaced by an underscore;
     * owner "a b" and name "x.gif" give a_b_x.gif. An existing file with that name is overwritten.
     */
    private File writeAsset(File dir,String owner,String name,String data) throws Exception { File f=new File(dir,(owner+"_"+name).replaceAll("[^A-Za-z0-9._-]","_")); try(OutputStream out=new FileOutputStream(f)){out.write(Base64.decode(data,Base64.NO_WRAP));} return f; }
    /**
     * Presizes the buffer to the file length, capped at Integer.MAX_VALUE, and copies in 32 KiB
     * chunks until read returns no bytes.
     */
    private byte[] readFile(File f) throws Exception { ByteArrayOutputStream out=new ByteArrayOutputStream((int)Math.min(Integer.MAX_VALUE,f.length())); try(InputStream in=new FileInputStream(f)){byte[] b=new byte[32*1024];int n;while((n=in.read(b))>0)out.write(b,0,n);} return out.toByteArray(); }

    /**
     * True only when there is an active network the system does not report as metered; a missing
     * service or no active network counts as metered.
     */
    private boolean isUnmetered() {
        ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm!=null&&cm.getActiveNetwork()!=null&&!cm.isActiveNetworkMetered();
    }
    /**
     * org.json isNull is true for both a JSON null and a missing key, so either becomes SQL NULL;
     * otherwise the value is stored as a string.
     */
    private static void putNullable(ContentValues v,String key,JSONObject o){ if(o.isNull(key))v.putNull(key);else v.put(key,o.optString(key,null)); }

    /**
     * Server envelope: the encrypted blob plus the server's updatedAt, which settings and theme
     * sync use when the payload has no time of its own.
     */
    private static final class Remote { String blob; long updated; }
    /**
     * Group-wide kinds resolve to the namespace derived from the group alone.
     */
    private Remote get(String kind,String group) throws Exception { return get(kind,group,SyncCrypto.namespace(group)); }
    /**
     * A 404 means nothing is stored yet and returns null; any status other than 200 throws and
     * ends the sync run.
     */
    private Remote get(String kind,String group,String namespace) throws Exception {
        HttpURLConnection c=open(kind,namespace,"GET",SyncCrypto.auth(group)); int code=c.getResponseCode();
        if(code==404)return null; if(code!=200)throw new IOException("sync GET "+code);
        JSONObject json=new JSONObject(read(c.getInputStream())); Remote r=new Remote();r.updated=json.optLong("updatedAt");r.blob=json.getString("blob"); return r;
    }
    private void put(String kind,String group,String json) throws Exception { put(kind,group,SyncCrypto.namespace(group),json); }
    /**
     * Encrypts the payload and wraps it with the upload time; both 200 and 201 count as success,
     * and anything else throws.
     */
    private void put(String kind,String group,String namespace,String json) throws Exception {
        String auth=SyncCrypto.auth(group);
        JSONObject wrapper=new JSONObject(); wrapper.put("updatedAt",System.currentTimeMillis()); wrapper.put("blob",SyncCrypto.encrypt(group,json));
        byte[] body=wrapper.toString().getBytes(StandardCharsets.UTF_8); HttpURLConnection c=open(kind,namespace,"PUT",auth); c.setDoOutput(true);
        c.setRequestProperty("Content-Type","application/json"); c.setFixedLengthStreamingMode(body.length);
        try(OutputStream out=c.getOutputStream()){out.write(body);} int code=c.getResponseCode(); if(code!=200&&code!=201)throw new IOException("sync PUT "+code);
    }
    /**
     * Each request targets /api/sync/kind/namespace under the configured base, with a bearer token
     * derived from the group.
     */
    private HttpURLConnection open(String kind,String namespace,String method,String auth) throws Exception {
        HttpURLConnection c=(HttpURLConnection) new URL(base()+"/api/sync/"+kind+"/"+namespace).openConnection();
        c.setRequestMethod(method); c.setConnectTimeout(8000); c.setReadTimeout(20000);
        c.setRequestProperty("Authorization","Bearer "+auth); c.setRequestProperty("Accept","application/json"); return c;
    }
    /**
     * Reads the whole stream into memory and decodes it as UTF-8.
     */
    private static String read(InputStream in) throws Exception { ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] b=new byte[8192]; int n; while((n=in.read(b))>0)out.write(b,0,n); return out.toString(StandardCharsets.UTF_8.name()); }
}
