/*
 * Describes the on-screen keys as immutable Key values grouped into rows, built fresh on each call
 * to build. The symbols, symbols2, upper and digits flags pick one of three layouts: a second
 * symbol page, a first symbol page topped by a digit row, or a letter page with an optional digit
 * row. Character keys carry code 0 and type their out text, while action keys carry one of the
 * negative code constants and type nothing. Small factories and alphaRow assemble the keys, and
 * upperLetters supplies the shifted long-press options.
 */
package com.pelribex.fluffkeyboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class KeyboardLayout {
    /**
     * Action codes are all negative, which keeps them apart from the code 0 that every character
     * key built here uses.
     */
    public static final int SHIFT = -1;
    public static final int DELETE = -2;
    public static final int MODE = -3;
    public static final int SPACE = -4;
    public static final int ENTER = -5;
    public static final int LANG = -6;
    public static final int EMOJI = -7;
    public static final int MORE_SYMBOLS = -8;

    /**
     * Immutable once built; the constructors normalise the optional fields so a key never holds a
     * null hint or null long-press array.
     */
    public static final class Key {
        public final String label;
        public final String out;
        public final int code;
        public final float weight;
        public final String hint;
        public final int longDefault;
        public final int longCols;
        public final String[] longOut;

        /**
         * Plain form with no hint, no long-press options and longCols 1; Java picks this overload
         * over the varargs one when no extra arguments are given.
         */
        public Key(String label, String out, int code, float weight) {
            this(label, out, code, weight, "", 0, 1);
        }
        /**
         * A null hint becomes "", a negative longDefault becomes 0, a longCols below 1 becomes 1,
         * and slots copies longOut into a new array, so later writes to the caller's array do not
         * reach the key.
         */
        public Key(String label, String out, int code, float weight, String hint, int longDefault, int longCols, String... longOut) { this.label=label; this.out=out; this.code=code; this.weight=weight; this.hint=hint==null?"":hint; this.longDefault=Math.max(0,longDefault); this.longCols=Math.max(1,longCols); this.longOut=slots(longOut); }
        /**
         * Shows the first long-press option as the hint and sets longCols to the option count:
         * three options give longCols 3, while none gives hint "" and longCols 1.
         */
        public Key(String label, String out, int code, float weight, String... longOut) { this(label, out, code, weight, longOut.length>0?longOut[0]:"", 0, Math.max(1,longOut.length), longOut); }
    }

    // Builds the key rows for the current mode; enterLabel is shown on the enter key.
    public static List<List<Key>> build(boolean symbols, boolean symbols2, boolean upper, boolean digits, String enterLabel) {
        List<List<Key>> rows = new ArrayList<>();
        List<Key> bottom;
        // The second symbol page applies only when symbols is also set; symbols2 on its own falls
        // through to the letter page.
        if (symbols && symbols2) {
            rows.add(row(plain("~"), plain("`"), plain("|"), longPress("•", 2, 5, "♣", "♠", "♪", "♥", "♦"), plain("√"), longPress("π", 1, 3, "Ω", "Π", "μ"), plain("÷"), plain("×"), longPress("§", 0, 1, "¶"), plain("Δ")));
            rows.add(row(plain("£"), plain("¢"), plain("€"), plain("¥"), longPress("^", 1, 4, "←", "↑", "↓", "→"), longPress("°", 0, 2, "′", "″"), longPress("=", 1, 3, "∞", "≠", "≈"), longPress("{", 0, 1, "("), longPress("}", 0, 1, ")"), plain(BS)));
            rows.add(row(special("?123", MORE_SYMBOLS, MODE_WEIGHT), longPress("%", 0, 2, "‰", "%"), plain("©"), plain("®"), plain("™"), plain("✓"), plain("["), plain("]"), special("⌫", DELETE, MODE_WEIGHT)));
            bottom = row(special("ABC", MODE, MODE_WEIGHT), longPress("<", 1, 4, "«", "≤", "‹", "⟨"), special("☺", EMOJI, SMALL), special("space", SPACE, SPACE_WEIGHT), longPress(">", 2, 4, "⟩", "»", "≥", "›"), special(enterLabel, ENTER, MODE_WEIGHT));
        } else if (symbols) {
            // The first symbol page always starts with the digit row, whatever the digits flag
            // says.
            rows.add(digitRow());
            rows.add(row(plain("@"), longPress("#", 0, 1, "№"), longPress("$", 4, 3, "₹", "¥", "₱", "€", "¢", "£"), plain("_"), plain("&"), longPress("-", 1, 4, "—", "_", "–", "·"), longPress("+", 0, 1, "±"), longPress("(", 1, 3, "[", "<", "{"), longPress(")", 2, 3, "]", "}", ">"), plain("/")));
            // This page's "=\<" key and the second page's "?123" key both send MORE_SYMBOLS, while
            // the letter page's "?123" sends MODE.
            rows.add(row(special("=" + BS + "<", MORE_SYMBOLS, MODE_WEIGHT), longPress("*", 1, 3, "★", "†", "‡"), longPress("\"", 2, 5, "„", "“", "”", "«", "»"), longPress("'", 2, 5, "‚", "‘", "’", "‹", "›"), plain(":"), plain(";"), longPress("!", 0, 1, "¡"), longPress("?", 0, 2, "¿", "‽"), special("⌫", DELETE, MODE_WEIGHT)));
            // The comma key has 16 options in 8 columns; longDefault 14 is the 0-based position of
            // "," itself among them.
            bottom = row(special("ABC", MODE, MODE_WEIGHT), longPress(",", 14, 8, "&", "%", "+", "\"", "-", ":", "'", "@", ";", "/", "(", ")", "#", "!", ",", "?"), special("☺", EMOJI, SMALL), special("space", SPACE, SPACE_WEIGHT), plain("."), special(enterLabel, ENTER, MODE_WEIGHT));
        } else {
            if (digits) rows.add(digitRow());
            // Each letter's digit hint also appears in its long-press list, and for e, u, i and o
            // longDefault points at that digit, e.g. index 4 of e's six options is "3".
            rows.add(alphaRow(new String[]{"q","w","e","r","t","y","u","i","o","p"}, new String[]{"1","2","3","4","5","6","7","8","9","0"}, new int[]{0,0,4,0,0,0,4,4,9,0}, new int[]{1,1,3,1,1,1,3,3,5,1}, new String[][]{{"1"},{"2"},{"ē","ê","ë","è","3","é"},{"4"},{"5"},{"6"},{"ū","ü","ũ","ù","7","ú"},{"ì","ï","ī","î","8","í"},{"","õ","ō","ø","œ","ò","ö","ô","ó","9"},{"0"}}, upper));
            rows.add(alphaRow(new String[]{"a","s","d","f","g","h","j","k","l"}, new String[]{"@","#","$","%","&","-","+","(",")"}, new int[]{4,0,0,0,0,0,0,0,0}, new int[]{4,1,1,1,1,1,1,1,1}, new String[][]{{"æ","ã","å","ā","à","á","â","ä"},{"ß"},{"$"},{"%"},{"&"},{"-"},{"+"},{"("},{")"}}, upper));
            List<Key> letters = alphaRow(new String[]{"z","x","c","v","b","n","m"}, new String[]{"*","\"","'",":",";","!","?"}, new int[]{0,0,0,0,0,0,0}, new int[]{1,1,1,1,1,1,1}, new String[][]{{"*"},{"\""},{"ç"},{":"},{";"},{"ñ"},{"?"}}, upper);
            // Shift goes in front of z and delete after m, which relies on the mutable list that
            // alphaRow returns; the shift label reflects the current case.
            letters.add(0, special(upper ? "⇧" : "↑", SHIFT, MODE_WEIGHT));
            letters.add(special("⌫", DELETE, MODE_WEIGHT));
            rows.add(letters);
            bottom = row(special("?123", MODE, MODE_WEIGHT), longPress(",", 14, 8, "&", "%", "+", "\"", "-", ":", "'", "@", ";", "/", "(", ")", "#", "!", ",", "?"), special("☺", EMOJI, SMALL), special("space", SPACE, SPACE_WEIGHT), plain("."), special(enterLabel, ENTER, MODE_WEIGHT));
        }
        // The bottom row is appended last in every branch, so it is always the final list entry.
        rows.add(bottom);
        return rows;
    }

    /**
     * As an example, key "1" has ten options in 5 columns, and longDefault 5 selects "¹".
     */
    private static List<Key> digitRow() {
        return row(longPress("1", 5, 5, "⅙", "⅐", "⅛", "⅑", "⅒", "¹", "½", "⅓", "¼", "⅕"), longPress("2", 0, 3, "²", "⅔", "⅖"), longPress("3", 1, 4, "⅗", "³", "¾", "⅜"), longPress("4", 0, 2, "⁴", "⅘"), longPress("5", 1, 3, "⅝", "⁵", "⅚"), longPress("6", 0, 1, "⁶"), longPress("7", 0, 2, "⁷", "⅞"), longPress("8", 0, 1, "⁸"), longPress("9", 0, 1, "⁹"), longPress("0", 2, 3, "∅", "ⁿ", "⁰"));
    }

    private static final float SPACE_WEIGHT = 4.492f;
    private static final float MODE_WEIGHT = 1.576f;
   private static final float SMALL = 1f;
   private static final String BS = "\\";

    /**
     * Null or empty input gives an empty array; otherwise null entries become "", so every slot is
     * a non-null string.
     */
    private static String[] slots(String[] values) {
        if (values == null || values.length == 0) return new String[0];
        String[] result = new String[values.length];
        for (int i=0; i<values.length; i++) result[i] = values[i] == null ? "" : values[i];
        return result;
    }

    /**
     * Character keys type their own label, with code 0 and weight 1.
     */
    private static Key longPress(String label, int longDefault, int longCols, String... longOut) { return new Key(label, label, 0, 1f, "", longDefault, longCols, longOut); }
    private static Key longPress(String label, String hint, int longDefault, int longCols, String... longOut) { return new Key(label, label, 0, 1f, hint, longDefault, longCols, longOut); }
    private static Key plain(String label) { return new Key(label, label, 0, 1f); }
    /**
     * Special keys type nothing and report their action code instead.
     */
    private static Key special(String label, int code, float weight) { return new Key(label, "", code, weight); }

    /**
     * Builds one letter row from parallel arrays indexed by key position; every array must be at
     * least as long as keys, or the loop throws ArrayIndexOutOfBoundsException.
     */
    private static List<Key> alphaRow(String[] keys, String[] hints, int[] longDefaults, int[] longCols, String[][] longOut, boolean upper) {
        List<Key> row = new ArrayList<>();
        for (int i=0; i<keys.length; i++) {
            // Locale.ROOT keeps case mapping independent of the device locale, so "i" becomes "I"
            // even under a Turkish locale.
            String label = upper ? keys[i].toUpperCase(Locale.ROOT) : keys[i];
            String[] rowOut = upper ? upperLetters(longOut[i]) : longOut[i];
            row.add(new Key(label, label, 0, 1f, hints[i], longDefaults[i], longCols[i], rowOut));
        }
        return row;
    }

    /**
     * values itself must not be null; each null or empty entry becomes "".
     */
    private static String[] upperLetters(String[] values) {
        String[] out = new String[values.length];
        for (int i=0; i<values.length; i++) {
            String v = values[i];
            // ß is mapped to the single capital ẞ because String.toUpperCase would turn it into
            // the two letters "SS".
            if (v == null || v.isEmpty()) out[i] = "";
            else if ("ß".equals(v)) out[i] = "ẞ";
            else {
                boolean changed = false;
                // Only entries containing a letter are uppercased, scanned by code point so
                // letters outside the BMP count: "3" stays "3" while "é" becomes "É".
                for (int c = 0; c < v.length(); ) { int cp = v.codePointAt(c); if (Character.isLetter(cp)) { changed = true; break; } c += Character.charCount(cp); }
                out[i] = changed ? v.toUpperCase(Locale.ROOT) : v;
            }
        }
        return out;
    }
    /**
     * Copies into an ArrayList because Arrays.asList is fixed-size, and the letter row has keys
     * added after it is built.
     */
    private static List<Key> row(Key... keys) { return new ArrayList<>(Arrays.asList(keys)); }
}
