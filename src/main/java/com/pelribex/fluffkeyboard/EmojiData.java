/*
 * Parses emoji_catalog.json from the app assets into groups of emoji with names and keeps the
 * result in a static cache for later calls. Each parsed group's item list and the returned group
 * list are wrapped unmodifiable.
 */
package com.pelribex.fluffkeyboard;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the bundled emoji catalog from assets, falling back to a small
 * built-in set when it cannot be read.
 */
public final class EmojiData {
    public static final class Item { public final String emoji; public final String name; Item(String e,String n){emoji=e;name=n;} }
    public static final class Group { public final String icon; public final String name; public final List<Item> items; Group(String i,String n,List<Item> it){icon=i;name=n;items=it;} }
    /**
     * Volatile so a list published by one thread is fully visible to others. Two threads loading
     * at once may both parse, and the last write wins.
     */
    private static volatile List<Group> cached;
    private EmojiData() {}
    public static List<Group> load(Context ctx) {
        List<Group> local = cached;
        if (local != null) return local;
        List<Group> groups = new ArrayList<>();
        try (InputStream in = ctx.getAssets().open("emoji_catalog.json");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[8192]; int n; while((n=in.read(b))>0) out.write(b,0,n);
            JSONArray arr = new JSONObject(out.toString(StandardCharsets.UTF_8.name())).getJSONArray("groups");
            for (int i=0;i<arr.length();i++) {
                JSONObject g = arr.getJSONObject(i); JSONArray a=g.getJSONArray("items"); List<Item> items=new ArrayList<>(a.length());
                // A missing "e" field throws, which ends parsing. Groups already added are kept,
                // and the partial group is dropped.
                for(int j=0;j<a.length();j++){JSONObject e=a.getJSONObject(j); items.add(new Item(e.getString("e"), e.optString("n","")));}
                groups.add(new Group(g.optString("icon","\uD83D\uDE00"), g.optString("name","Emoji"), Collections.unmodifiableList(items)));
            }
        } catch (Exception ignored) { }
        // Used only when not a single group was parsed. It is cached too, so the asset is not
        // retried while this process lives.
        if (groups.isEmpty()) groups.add(new Group("\uD83D\uDE00","Smileys",Arrays.asList(new Item("\uD83D\uDE00","grinning face"),new Item("\uD83D\uDE02","face with tears of joy"),new Item("\u2764\uFE0F","red heart"))));
        cached = Collections.unmodifiableList(groups); return cached;
    }
}
