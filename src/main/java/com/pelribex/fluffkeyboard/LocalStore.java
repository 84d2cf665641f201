/*
 * Keeps the keyboard's local data in one SQLite database: clipboard entries, named folders, media
 * items, text shortcuts, and word, bigram and trigram counts used for suggestions. Every public
 * method is synchronized on the instance, so calls on one store run one at a time. Writes stamp
 * rows with the current time. Reads build a WHERE clause from the optional filters, order rows by
 * counts or recency, and copy each row into a plain holder. Learning and lookups pass words
 * through the same clean step, so stored n-grams and queries compare in one lowercase form.
 */
package com.pelribex.fluffkeyboard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Local SQLite store for clipboard, folders, media, shortcuts and n-grams. */
public final class LocalStore extends SQLiteOpenHelper {
    /**
     * Schema version 3. A new file runs onCreate, and an existing database at a lower version runs
     * onUpgrade instead.
     */
    public LocalStore(Context c) { super(c, "fluffkeyboard.db", null, 3); }

    /**
     * Builds the whole version-3 schema at once. It has to match what onUpgrade produces, because
     * a fresh install never runs the upgrade steps.
     */
    @Override public void onCreate(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE clipboard(id INTEGER PRIMARY KEY AUTOINCREMENT,text TEXT,html TEXT,mime TEXT NOT NULL,file_path TEXT,title TEXT,folder TEXT NOT NULL DEFAULT '',pinned INTEGER NOT NULL DEFAULT 0,use_count INTEGER NOT NULL DEFAULT 0,created INTEGER NOT NULL,updated INTEGER NOT NULL)");
        d.execSQL("CREATE INDEX clipboard_updated ON clipboard(updated DESC)");
        d.execSQL("CREATE TABLE folders(type TEXT NOT NULL,name TEXT NOT NULL,sort_order INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(type,name))");
        d.execSQL("CREATE TABLE media(id TEXT PRIMARY KEY,type TEXT NOT NULL,provider TEXT NOT NULL,title TEXT,folder TEXT NOT NULL DEFAULT '',url TEXT,preview TEXT,mime TEXT,tags TEXT,favorite INTEGER NOT NULL DEFAULT 0,pinned INTEGER NOT NULL DEFAULT 0,use_count INTEGER NOT NULL DEFAULT 0,created INTEGER NOT NULL,updated INTEGER NOT NULL)");
        d.execSQL("CREATE INDEX media_type ON media(type,updated DESC)");
        d.execSQL("CREATE TABLE shortcuts(shortcut TEXT PRIMARY KEY,expansion TEXT NOT NULL,use_count INTEGER NOT NULL DEFAULT 0,updated INTEGER NOT NULL)");
        d.execSQL("CREATE TABLE words(word TEXT PRIMARY KEY,count INTEGER NOT NULL DEFAULT 1,last_used INTEGER NOT NULL)");
        d.execSQL("CREATE TABLE bigrams(prev TEXT NOT NULL,next TEXT NOT NULL,count INTEGER NOT NULL DEFAULT 1,last_used INTEGER NOT NULL,PRIMARY KEY(prev,next))");
        d.execSQL("CREATE TABLE trigrams(prev2 TEXT NOT NULL,prev1 TEXT NOT NULL,next TEXT NOT NULL,count INTEGER NOT NULL DEFAULT 1,last_used INTEGER NOT NULL,PRIMARY KEY(prev2,prev1,next))");
    }
    @Override public void onUpgrade(SQLiteDatabase d, int old, int now) {
        // The steps are cumulative: a version-1 database gets both the html column and the trigram
        // table, while a version-2 one gets only the table.
        if (old < 2) d.execSQL("ALTER TABLE clipboard ADD COLUMN html TEXT");
        if (old < 3) d.execSQL("CREATE TABLE IF NOT EXISTS trigrams(prev2 TEXT NOT NULL,prev1 TEXT NOT NULL,next TEXT NOT NULL,count INTEGER NOT NULL DEFAULT 1,last_used INTEGER NOT NULL,PRIMARY KEY(prev2,prev1,next))");
    }

    /**
     * Row holder for clipboard rows: file holds file_path, uses holds use_count, and pinned is
     * true for any nonzero stored value.
     */
    public static final class Clip { public long id; public String text; public String html; public String mime; public String file; public String title; public String folder; public boolean pinned; public int uses; public long updated; }
    public static final class MediaItem { public String id; public String type; public String provider; public String title; public String folder; public String url; public String preview; public String mime; public String tags; public boolean favorite; public boolean pinned; public int uses; public long updated; }

    /**
     * Passes a null html, so an existing clip's html is left as it was.
     */
    public synchronized long saveTextClip(String text, String mime) { return saveTextClip(text, mime, null); }
    public synchronized long saveTextClip(String text, String mime, String html) {
        // Null or empty text returns -1 before the database is opened.
        if (text == null || text.isEmpty()) return -1; long now = System.currentTimeMillis(); SQLiteDatabase d = getWritableDatabase();
        // A text clip (no file path) with the same text is reused rather than duplicated. Its new
        // updated time lifts it to the top of the default order, its html is overwritten only when
        // one is given, and its id is returned.
        try (Cursor c = d.rawQuery("SELECT id FROM clipboard WHERE text=? AND file_path IS NULL LIMIT 1", new String[]{text})) { if (c.moveToFirst()) { long id = c.getLong(0); ContentValues v = new ContentValues(); v.put("updated", now); if (html != null) v.put("html", html); d.update("clipboard", v, "id=?", new String[]{String.valueOf(id)}); return id; } }
        // The mime type falls back to text/plain, folder and pinned take their column defaults,
        // and insert returns the new row id or -1 on failure.
        ContentValues v = new ContentValues(); v.put("text", text); if (html != null) v.put("html", html); v.put("mime", mime == null ? "text/plain" : mime); v.put("created", now); v.put("updated", now); return d.insert("clipboard", null, v);
    }
    /**
     * File clips are always inserted as new rows. Their text stays null, so the text reuse check
     * never matches them.
     */
    public synchronized long saveFileClip(String path, String mime, String title) { long now=System.currentTimeMillis(); ContentValues v=new ContentValues(); v.put("mime", mime == null ? "application/octet-stream" : mime); v.put("file_path", path); v.put("title", title); v.put("created", now); v.put("updated", now); return getWritableDatabase().insert("clipboard", null, v); }

    /**
     * Returns clips of one pinned state only. The query matches text or title as a LIKE substring,
     * and a null or empty query or folder means no filter. sort 1 orders by use_count and then
     * recency, sort 2 orders alphabetically ignoring case, and any other value orders newest
     * first.
     */
    public synchronized List<Clip> clips(String query, boolean pinned, String folder, int sort, int limit) {
        ArrayList<Clip> out = new ArrayList<>(); StringBuilder where = new StringBuilder("pinned=?"); ArrayList<String> args = new ArrayList<>(); args.add(pinned ? "1" : "0");
        if (query != null && !query.isEmpty()) { where.append(" AND (text LIKE ? OR title LIKE ?)"); args.add("%"+query+"%"); args.add("%"+query+"%"); }
        if (folder != null && !folder.isEmpty()) { where.append(" AND folder=?"); args.add(folder); }
        // Sort 2 uses the title, falling back to the text. Example: a clip titled "b" and an
        // untitled clip whose text is "A" list the untitled one first.
        String order = sort == 1 ? "use_count DESC,updated DESC" : sort == 2 ? "COALESCE(title,text) COLLATE NOCASE ASC" : "updated DESC";
        try (Cursor c=getReadableDatabase().query("clipboard", null, where.toString(), args.toArray(new String[0]), null, null, order, String.valueOf(limit))) { while(c.moveToNext()){ Clip x=new Clip(); x.id=c.getLong(c.getColumnIndexOrThrow("id")); x.text=c.getString(c.getColumnIndexOrThrow("text")); x.html=c.getString(c.getColumnIndexOrThrow("html")); x.mime=c.getString(c.getColumnIndexOrThrow("mime")); x.file=c.getString(c.getColumnIndexOrThrow("file_path")); x.title=c.getString(c.getColumnIndexOrThrow("title")); x.folder=c.getString(c.getColumnIndexOrThrow("folder")); x.pinned=c.getInt(c.getColumnIndexOrThrow("pinned"))!=0; x.uses=c.getInt(c.getColumnIndexOrThrow("use_count")); x.updated=c.getLong(c.getColumnIndexOrThrow("updated")); out.add(x);} }
        return out;
    }
    /**
     * Pinning also refreshes updated, unlike renameClip and moveClip, so the clip lands at the top
     * of the recency order of its new list.
     */
    public synchronized void pinClip(long id,boolean pinned){ ContentValues v=new ContentValues(); v.put("pinned",pinned?1:0); v.put("updated",System.currentTimeMillis()); getWritableDatabase().update("clipboard",v,"id=?",new String[]{String.valueOf(id)}); }
    /**
     * Counts one use and refreshes updated, which feeds both sort 1 and the default order.
     */
    public synchronized void useClip(long id){ getWritableDatabase().execSQL("UPDATE clipboard SET use_count=use_count+1,updated=? WHERE id=?", new Object[]{System.currentTimeMillis(),id}); }
    public synchronized void deleteClip(long id){ getWritableDatabase().delete("clipboard","id=?",new String[]{String.valueOf(id)}); }
    public synchronized void renameClip(long id,String title){ ContentValues v=new ContentValues(); v.put("title",title); getWritableDatabase().update("clipboard",v,"id=?",new String[]{String.valueOf(id)}); }
    /**
     * A null folder is stored as "", the column default for an unfiled clip.
     */
    public synchronized void moveClip(long id,String folder){ ContentValues v=new ContentValues(); v.put("folder",folder==null?"":folder); getWritableDatabase().update("clipboard",v,"id=?",new String[]{String.valueOf(id)}); }
    /**
     * Lists folders by sort_order, then name. addFolder never sets sort_order, so among folders it
     * adds the names decide the order.
     */
    public synchronized List<String> folders(String type){ ArrayList<String> out=new ArrayList<>(); try(Cursor c=getReadableDatabase().query("folders",new String[]{"name"},"type=?",new String[]{type},null,null,"sort_order,name")){ while(c.moveToNext()) out.add(c.getString(0)); } return out; }
    /**
     * Blank names are skipped and other names are trimmed. The (type,name) key plus
     * CONFLICT_IGNORE makes " Work " a no-op once "Work" exists.
     */
    public synchronized void addFolder(String type,String name){ if(name==null||name.trim().isEmpty())return; ContentValues v=new ContentValues(); v.put("type",type); v.put("name",name.trim()); getWritableDatabase().insertWithOnConflict("folders", null, v, SQLiteDatabase.CONFLICT_IGNORE); }

    /**
     * Upserts a media item while keeping earlier user state: favorite, pinned and use count take
     * the larger of the stored and incoming values, and an empty incoming folder keeps the stored
     * folder. Example: stored favorite 1, uses 5, folder "cats", with incoming false, 2 and no
     * folder, saves 1, 5 and "cats". Every other column comes from the incoming item, and both
     * timestamps become now.
     */
    public synchronized void saveMedia(MediaItem m){
        long now=System.currentTimeMillis(); SQLiteDatabase d=getWritableDatabase(); int fav=m.favorite?1:0, pin=m.pinned?1:0; int uses=m.uses; String folder=m.folder==null?"":m.folder;
        try(Cursor c=d.query("media", new String[]{"favorite","pinned","use_count","folder"}, "id=?", new String[]{m.id}, null,null,null,"1")){ if(c.moveToFirst()){ fav = Math.max(fav,c.getInt(0)); pin = Math.max(pin,c.getInt(1)); uses = Math.max(uses,c.getInt(2)); if(folder.isEmpty()) folder=c.getString(3); } }
        ContentValues v=new ContentValues(); v.put("id",m.id); v.put("type",m.type); v.put("provider",m.provider); v.put("title",m.title); v.put("folder",folder); v.put("url",m.url); v.put("preview",m.preview); v.put("mime",m.mime); v.put("tags",m.tags); v.put("favorite",fav); v.put("pinned",pin); v.put("use_count",uses); v.put("created",now); v.put("updated",now); d.insertWithOnConflict("media",null,v,SQLiteDatabase.CONFLICT_REPLACE);
    }
    /**
     * Filters by exact type and then by the optional folder, a title-or-tags substring, and the
     * favorite and pinned flags. Results list pinned items first, then newest.
     */
    public synchronized List<MediaItem> media(String type,String folder,String query,boolean favOnly,boolean pinnedOnly,int limit){ ArrayList<MediaItem> out=new ArrayList<>(); StringBuilder w=new StringBuilder("type=?"); ArrayList<String> a=new ArrayList<>(); a.add(type); if(folder!=null&&!folder.isEmpty()){w.append(" AND folder=?");a.add(folder);} if(query!=null&&!query.isEmpty()){w.append(" AND (title LIKE ? OR tags LIKE ?)");a.add("%"+query+"%");a.add("%"+query+"%");} if(favOnly)w.append(" AND favorite=1"); if(pinnedOnly)w.append(" AND pinned=1");
        try(Cursor c=getReadableDatabase().query("media",null,w.toString(),a.toArray(new String[0]),null,null,"pinned DESC,updated DESC",String.valueOf(limit))){while(c.moveToNext()){MediaItem m=new MediaItem();m.id=c.getString(c.getColumnIndexOrThrow("id"));m.type=c.getString(c.getColumnIndexOrThrow("type"));m.provider=c.getString(c.getColumnIndexOrThrow("provider"));m.title=c.getString(c.getColumnIndexOrThrow("title"));m.folder=c.getString(c.getColumnIndexOrThrow("folder"));m.url=c.getString(c.getColumnIndexOrThrow("url"));m.preview=c.getString(c.getColumnIndexOrThrow("preview"));m.mime=c.getString(c.getColumnIndexOrThrow("mime"));m.tags=c.getString(c.getColumnIndexOrThrow("tags"));m.favorite=c.getInt(c.getColumnIndexOrThrow("favorite"))!=0;m.pinned=c.getInt(c.getColumnIndexOrThrow("pinned"))!=0;m.uses=c.getInt(c.getColumnIndexOrThrow("use_count"));m.updated=c.getLong(c.getColumnIndexOrThrow("updated"));out.add(m);}}
        return out; }
    /**
     * Reads up to max(limit,200) items of the type, for example 200 when limit is 20, with ""
     * disabling the folder filter. It then keeps, in order, the items whose provider starts with
     * the fixed prefix until limit have been collected.
     */
    public synchronized List<MediaItem> communityMedia(String type,String query,int limit){ List<MediaItem> all=media(type,"",query,false,false,Math.max(limit,200)); ArrayList<MediaItem> out=new ArrayList<>(); for(MediaItem m:all){ if(m.provider!=null&&m.provider.startsWith("FluffBoard")) out.add(m); if(out.size()>=limit) break; } return out; }
    /**
     * A column name cannot be bound as a parameter, so it is spliced into the SQL. The check lets
     * only favorite or pinned through, and any other field returns without writing.
     */
    public synchronized void flagMedia(String id,String field,boolean value){ if(!"favorite".equals(field)&&!"pinned".equals(field)) return; getWritableDatabase().execSQL("UPDATE media SET "+field+"=?,updated=? WHERE id=?", new Object[]{value?1:0,System.currentTimeMillis(),id}); }
    public synchronized void useMedia(String id){ getWritableDatabase().execSQL("UPDATE media SET use_count=use_count+1,updated=? WHERE id=?", new Object[]{System.currentTimeMillis(),id}); }
    /**
     * moveMedia and renameMedia refresh updated, which moves the item within its pinned group.
     */
    public synchronized void moveMedia(String id,String folder){ ContentValues v=new ContentValues(); v.put("folder",folder==null?"":folder); v.put("updated",System.currentTimeMillis()); getWritableDatabase().update("media",v,"id=?",new String[]{id}); }
    public synchronized void renameMedia(String id,String title){ ContentValues v=new ContentValues(); v.put("title",title); v.put("updated",System.currentTimeMillis()); getWritableDatabase().update("media",v,"id=?",new String[]{id}); }
    public synchronized void deleteMedia(String id){ getWritableDatabase().delete("media","id=?",new String[]{id}); }

    /**
     * Blank shortcuts are skipped and the key is trimmed. CONFLICT_REPLACE overwrites an existing
     * shortcut, and because use_count is not supplied the replaced row restarts at 0.
     */
    public synchronized void saveShortcut(String shortcut,String expansion){ if(shortcut==null||shortcut.trim().isEmpty())return; ContentValues v=new ContentValues(); v.put("shortcut",shortcut.trim()); v.put("expansion",expansion==null?"":expansion); v.put("updated",System.currentTimeMillis()); getWritableDatabase().insertWithOnConflict("shortcuts",null,v,SQLiteDatabase.CONFLICT_REPLACE); }
    /**
     * Exact, case-sensitive match on the key as given, without trimming. Returns null when no
     * shortcut matches.
     */
    public synchronized String shortcut(String key){ try(Cursor c=getReadableDatabase().query("shortcuts",new String[]{"expansion"},"shortcut=?",new String[]{key},null,null,null)){ if(c.moveToFirst()) return c.getString(0);} return null; }
    public synchronized Map<String,String> shortcuts(){ LinkedHashMap<String,String> out=new LinkedHashMap<>(); try(Cursor c=getReadableDatabase().query("shortcuts",new String[]{"shortcut","expansion"},null,null,null,null,"shortcut COLLATE NOCASE")){while(c.moveToNext())out.put(c.getString(0),c.getString(1));} return out; }

    /**
     * With prev2 set to "", only the word and bigram counts change.
     */
    public synchronized void learn(String word,String prev){ learn(word,prev,""); }

    // Counts the word and, when context is present, its bigram and trigram.
    public synchronized void learn(String word,String prev,String prev2){
        // All inputs are cleaned first, so "Hello," and "hello" count as one word. A word that
        // cleans to empty learns nothing, even for its context.
        word=clean(word); prev=clean(prev); prev2=clean(prev2); if(word.isEmpty())return; long now=System.currentTimeMillis(); SQLiteDatabase d=getWritableDatabase();
        // The first sighting inserts count 1. Later sightings add 1 and set last_used, which
        // breaks ties in the lookups.
        d.execSQL("INSERT INTO words(word,count,last_used) VALUES(?,1,?) ON CONFLICT(word) DO UPDATE SET count=count+1,last_used=excluded.last_used", new Object[]{word,now});
        if(!prev.isEmpty()) d.execSQL("INSERT INTO bigrams(prev,next,count,last_used) VALUES(?,?,1,?) ON CONFLICT(prev,next) DO UPDATE SET count=count+1,last_used=excluded.last_used", new Object[]{prev,word,now});
        // A trigram needs both earlier words: when prev is empty, prev2 is ignored.
        if(!prev2.isEmpty()&&!prev.isEmpty()) d.execSQL("INSERT INTO trigrams(prev2,prev1,next,count,last_used) VALUES(?,?,?,1,?) ON CONFLICT(prev2,prev1,next) DO UPDATE SET count=count+1,last_used=excluded.last_used", new Object[]{prev2,prev,word,now});
    }
    /**
     * Returns the most frequent words starting with the cleaned prefix, with recent use breaking
     * ties. Cleaning removes % and _, so the only wildcard is the appended %; for example "Th"
     * finds "the".
     */
    public synchronized List<String> prefix(String prefix,int limit){ ArrayList<String> out=new ArrayList<>(); prefix=clean(prefix); if(prefix.isEmpty())return out; try(Cursor c=getReadableDatabase().query("words",new String[]{"word"},"word LIKE ?",new String[]{prefix+"%"},null,null,"count DESC,last_used DESC",String.valueOf(limit))){while(c.moveToNext())out.add(c.getString(0));} return out; }
    public synchronized boolean hasWord(String word){ word=clean(word); if(word.isEmpty())return false; try(Cursor c=getReadableDatabase().query("words",new String[]{"word"},"word=?",new String[]{word},null,null,null,"1")){return c.moveToFirst();} }
    /**
     * The three-argument next tops up its trigram results from here. Its LinkedHashSet drops
     * repeats and keeps order, so with limit 3, trigrams [a,b] and bigrams [b,c,d] give [a,b,c].
     */
    public synchronized List<String> next(String prev,int limit){ ArrayList<String> out=new ArrayList<>(); prev=clean(prev); if(prev.isEmpty())return out; try(Cursor c=getReadableDatabase().query("bigrams",new String[]{"next"},"prev=?",new String[]{prev},null,null,"count DESC,last_used DESC",String.valueOf(limit))){while(c.moveToNext())out.add(c.getString(0));} return out; }
    // Trigram predictions first, topped up from bigrams of the last word.
    public synchronized List<String> next(String p2,String p1,int limit){ LinkedHashSet<String> out=new LinkedHashSet<>(); p2=clean(p2); p1=clean(p1); if(!p2.isEmpty()&&!p1.isEmpty()) try(Cursor c=getReadableDatabase().query("trigrams",new String[]{"next"},"prev2=? AND prev1=?",new String[]{p2,p1},null,null,"count DESC,last_used DESC",String.valueOf(limit))){while(c.moveToNext()&&out.size()<limit)out.add(c.getString(0));} if(out.size()<limit&&!p1.isEmpty()) for(String w:next(p1,limit)){ if(out.size()<limit)out.add(w);} return new ArrayList<>(out); }
    /**
     * Turns null into "". It lowercases with the root locale, so results do not depend on the
     * device language, then deletes everything except letters, digits, apostrophes and hyphens:
     * "Don't!" becomes "don't".
     */
    private static String clean(String s){ return s==null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}'-]", ""); }
}
