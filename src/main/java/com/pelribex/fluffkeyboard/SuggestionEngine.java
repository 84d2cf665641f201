/*
 * Produces the word strip for the keyboard. For a partly typed word it gathers completions; for an
 * empty word it predicts the next word from the one or two words before it. update debounces
 * requests onto a single worker thread, builds up to eight words from the local store, the bundled
 * word bank and built-in lists, and posts them to the main thread. It then asks the platform spell
 * checker, whose reply in onGetSuggestions is merged into a second list. A shared sequence counter
 * drops any result from an older request, and the best correction found is kept so correction()
 * can offer an autocorrect for that same word.
 */
package com.pelribex.fluffkeyboard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class SuggestionEngine implements SpellCheckerSession.SpellCheckerSessionListener {
    /**
     * One thread runs the searches in order, and cancelled searches are removed from the queue
     * instead of waiting there.
     */
    private static final ScheduledThreadPoolExecutor WORK = new ScheduledThreadPoolExecutor(1);
    static { WORK.setRemoveOnCancelPolicy(true); }
    public interface Callback { void onSuggestions(List<String> suggestions); }

    /**
     * Order matters here: prefix matches are taken in list order until eight suggestions exist.
     * Repeated words are harmless because addOne skips them.
     */
    private static final String[] COMMON = ("the i you it to and a that is was of in we for this my me your have not are be do on with so but just like what can get good love yes no really want know think time now go okay hey hello thanks please there here when where why how who would could should will one all about out up right today tonight tomorrow game gaming cute pretty beautiful handsome wife husband keyboard clipboard gif sticker emote theme purple pink black because from they them their there then than been were very more much make need want gonna got going come see look work works working still maybe really probably definitely please thank thanks sorry sure also only even back after before again right left new old first last little big small good better best bad worse yes nope yeah okay ok lol lmao").split(" ");
    private static final Set<String> COMMON_SET = new HashSet<>(Arrays.asList(COMMON));
    /**
     * Next-word lists keyed by the lowercased previous word, used only when no word is being
     * typed.
     */
    private static final Map<String,String[]> NEXT = new HashMap<>();
    static {
        NEXT.put("i", new String[] { "am", "have", "think", "want", "love", "need" });
        NEXT.put("you", new String[] { "are", "have", "can", "know", "want", "need" });
        NEXT.put("the", new String[] { "best", "same", "first", "new", "other", "one" });
        NEXT.put("my", new String[] { "wife", "phone", "keyboard", "game", "love", "settings" });
        NEXT.put("we", new String[] { "can", "are", "have", "should", "will", "need" });
        NEXT.put("it", new String[] { "is", "was", "looks", "works", "will", "does" });
        NEXT.put("that", new String[] { "is", "was", "would", "looks", "works", "should" });
        NEXT.put("this", new String[] { "is", "was", "looks", "works", "should", "will" });
        NEXT.put("love", new String[] { "you", "this", "it", "that", "her" });
        NEXT.put("good", new String[] { "morning", "night", "idea", "luck", "job" });
        NEXT.put("thank", new String[] { "you", "god" });
        NEXT.put("can", new String[] { "you", "we", "i", "it" });
        NEXT.put("please", new String[] { "fix", "send", "make", "add", "check" });
    }

    private final LocalStore store; private final BundledWordBank bank; private SpellCheckerSession spell;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * seq identifies the newest request. query, best, bestQuery, knownWord and activeBase describe
     * that request and are read by the spell reply and by correction. They are volatile because
     * they are written and read from more than one thread.
     */
    private final AtomicInteger seq = new AtomicInteger(); private volatile ScheduledFuture<?> pending; private volatile String query = ""; private volatile String best = ""; private volatile String bestQuery = ""; private volatile boolean knownWord; private volatile List<String> activeBase = Collections.emptyList(); private volatile Callback activeCallback;

    /**
     * The spell session uses Canadian English when the device country is CA and US English
     * otherwise. If it cannot be created, spell stays null and only local suggestions are
     * produced.
     */
    public SuggestionEngine(Context context, LocalStore local) { store = local; bank = new BundledWordBank(context); try { TextServicesManager tsm = (TextServicesManager) context.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE); spell = tsm.newSpellCheckerSession(null, "CA".equalsIgnoreCase(Locale.getDefault().getCountry()) ? Locale.CANADA : Locale.US, this, true); } catch (Exception ignored) {} }

    public void update(String text, String left, String left2, Callback callback) {
        // Resetting best and knownWord here makes correction return null until results for this
        // text arrive. Cancelling the previous task means fast typing runs only the last request.
        final int id = seq.incrementAndGet(); final String typed = text == null ? "" : text; final String q = typed.toLowerCase(Locale.ROOT); final String l1 = left == null ? "" : left.toLowerCase(Locale.ROOT); final String l2 = left2 == null ? "" : left2.toLowerCase(Locale.ROOT); query = q; best = ""; bestQuery = ""; knownWord = false; activeCallback = callback; if (pending != null) pending.cancel(false);
        // Runs 18 ms later, off the main thread.
        pending = WORK.schedule(() -> { List<String> out = new ArrayList<>(); boolean known = true; try {
            if (!q.isEmpty()) {
                // Context-based predictions come first, filtered to those that start with the
                // typed prefix.
                for (String word : store.next(l2, l1, 12)) if (word.startsWith(q)) addOne(out, word, typed);
                addUnique(out, store.prefix(q, 8), typed);
                addUnique(out, bank.prefix(q, 8), typed);
                for (String word : COMMON) if (word.startsWith(q)) { addOne(out, word, typed); if (out.size() >= 8) break; }
                // A word found in any source counts as known, which blocks autocorrect for it.
                known = store.hasWord(q) || bank.contains(q) || COMMON_SET.contains(q);
            } else {
                addUnique(out, store.next(l2, l1, 8), typed);
                String[] builtIn = NEXT.get(l1); if (builtIn != null) addUnique(out, Arrays.asList(builtIn), typed);
                // With fewer than three predictions, a few general words fill the strip.
                if (out.size() < 3) addUnique(out, Arrays.asList("the", "i", "you", "it", "we", "that"), typed);
                known = false;
            }
        } catch (Exception error) { known = bank.contains(q) || COMMON_SET.contains(q); }
        // Results are capped at eight. The bank's own correction is computed here on the worker
        // thread, so the main thread only stores it.
        if (out.size() > 8) out = new ArrayList<>(out.subList(0, 8)); final List<String> resultCopy = new ArrayList<>(out); final String bankCorrection = q.isEmpty() ? "" : bank.correction(q); final boolean finalKnown = known;
        // Only the newest request publishes. The spell-check request carries id as its sequence so
        // its reply can be matched the same way.
        main.post(() -> { if (id == seq.get()) { knownWord = finalKnown; best = bankCorrection; bestQuery = q; activeBase = resultCopy; callback.onSuggestions(resultCopy); if (spell != null && !q.isEmpty()) { try { spell.getSuggestions(new TextInfo(q, 17, id), 8); } catch (Exception ignored) {} } } });
        }, 18, TimeUnit.MILLISECONDS);
    }

    /**
     * Only the first result is used, and only if its sequence equals the current id. Suggestions
     * equal to the query, or repeating one already kept, are dropped.
     */
    @Override public void onGetSuggestions(SuggestionsInfo[] results) { if (results == null || results.length == 0) return; final SuggestionsInfo info = results[0]; final int sequence = info.getSequence(); if (sequence != seq.get()) return; List<String> alt = new ArrayList<>(); for (int i = 0; i < info.getSuggestionsCount(); i++) { String suggestion = info.getSuggestionAt(i); if (suggestion != null && !suggestion.isEmpty() && !suggestion.equalsIgnoreCase(query) && !containsIgnoreCase(alt, suggestion)) alt.add(suggestion); }
        // Spell alternatives are ranked by scoreSpell, and the top one replaces the bank
        // correction when it scores at least as well. The merged list keeps up to three earlier
        // suggestions, then adds alternatives up to six in total.
        alt.sort((a, b) -> Integer.compare(scoreSpell(b, query), scoreSpell(a, query))); String topAlt = alt.isEmpty() ? "" : alt.get(0); String current = best; if (!topAlt.isEmpty() && (current.isEmpty() || scoreSpell(topAlt, query) >= scoreSpell(current, query))) best = topAlt; bestQuery = query; List<String> merged = new ArrayList<>(); for (String base : activeBase) { addOne(merged, base, query); if (merged.size()>=3) break; }
        for (String extra : alt) { addOne(merged, extra, query); if (merged.size()>=6) break; }
        // The sequence is checked again on the main thread, since a newer update may start before
        // the post runs.
        final Callback callback = activeCallback; if (callback != null) main.post(() -> { if (sequence == seq.get()) callback.onSuggestions(merged); }); }
    /**
     * Returns a replacement only for the word that produced best, when that word is not known and
     * has at least three letters. "recieve" against "receive" has distance 2, length 7 and the
     * same first and last letters, so it returns "receive", or "Receive" for a capitalised token.
     * "teh" against "the" also has distance 2 but is too short, so it gets null.
     */
    public String correction(String token) {
        String clean = token == null ? "" : token.toLowerCase(Locale.ROOT);
        String candidate = best;
        if (!clean.equals(bestQuery) || knownWord || clean.length() < 3 || candidate == null || candidate.isEmpty() || candidate.equalsIgnoreCase(clean)) return null;
        String lower = candidate.toLowerCase(Locale.ROOT);
        int distance = distance(clean, lower);
        if (distance == 1) return matchCase(token, candidate);
        // A two-edit guess is only allowed for longer words with the same first and last letter.
        return clean.length() >= 6 && distance == 2 && sameEdge(clean, lower) ? matchCase(token, candidate) : null;
    }
    private static boolean sameEdge(String first, String second) {
        return !first.isEmpty() && !second.isEmpty()
            && first.charAt(0) == second.charAt(0)
            && first.charAt(first.length() - 1) == second.charAt(second.length() - 1);
    }
    /**
     * Starts at 100, loses 25 per edit, gains 35 for a prefix match and 8 for the same first
     * letter, and loses 3 per letter of length difference. For query "helo", "hello" scores
     * 100−25+8−3 = 80 and "help" scores 100−25+8 = 83, so "help" ranks first.
     */
    private static int scoreSpell(String candidate, String query) { String lower = candidate.toLowerCase(Locale.ROOT); int score = 100 - distance(query, lower) * 25; if (lower.startsWith(query)) score += 35; if (!query.isEmpty() && !lower.isEmpty() && lower.charAt(0) == query.charAt(0)) score += 8; score -= Math.abs(lower.length() - query.length()) * 3; return score; }
    /**
     * Stops adding once the list holds eight words.
     */
    private static void addUnique(List<String> list, Collection<String> words, String query) { for (String word : words) { addOne(list, word, query); if (list.size() >= 8) break; } }
    /**
     * Duplicates are detected ignoring case, and a kept word takes the capital first letter of the
     * query.
     */
    private static void addOne(List<String> list, String value, String query) { if (value == null || value.isEmpty() || containsIgnoreCase(list, value)) return; list.add(matchCase(query, value)); }
    private static boolean containsIgnoreCase(List<String> list, String value) { for (String item : list) if (item.equalsIgnoreCase(value)) return true; return false; }
    /**
     * Only the first letter changes: query "Hel" with "hello" gives "Hello", while a lowercase or
     * empty query leaves the value as it is.
     */
    private static String matchCase(String query, String value) { if (query == null || query.length() <= 0 || !Character.isUpperCase(query.charAt(0)) || value.length() <= 0) return value; return Character.toUpperCase(value.charAt(0)) + value.substring(1); }
    /**
     * Levenshtein distance using two rolling rows; swapping the rows after each pass leaves the
     * finished row in prev. Transposed letters count as two edits, so "teh" to "the" is 2.
     */
    private static int distance(String a, String b) { int[] prev = new int[b.length() + 1]; int[] cur = new int[b.length() + 1]; for (int i = 0; i <= b.length(); i++) prev[i] = i; for (int i = 1; i <= a.length(); i++) { cur[0] = i; for (int j = 1; j <= b.length(); j++) { int replace = prev[j - 1] + (a.charAt(i-1) == b.charAt(j-1) ? 0 : 1); cur[j] = Math.min(Math.min(cur[j-1] + 1, prev[j] + 1), replace); } int[] swap = prev; prev = cur; cur = swap; } return prev[b.length()]; }
    @Override public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) { }
    /**
     * Raising seq makes any queued main-thread post or late spell reply ignore itself, and the
     * spell session is then closed.
     */
    public void close() { seq.incrementAndGet(); if (pending != null) pending.cancel(false); if (spell != null) spell.close(); }
}
