/*
 * Holds a fixed, ordered catalogue of copy/paste presets, each an Item of title, text and search
 * tags. ITEMS is built once, when the class initializes, and the order of its entries is the order
 * readers get. Items are immutable, but the list is a fixed-size view over an array. It can't grow
 * or shrink, yet set can still swap an entry for every reader at once. Some entries leave one or
 * more fields blank, and titles and tags repeat, so a reader can't count on a filled-in or unique
 * field.
 */
package com.pelribex.fluffkeyboard;

import java.util.Arrays;
import java.util.List;

/** Copy/paste presets shown in the text art strip. */
public final class TextArtData {
    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * ITEMS.
     */
    private TextArtData() {}

    /**
     * Static nested, so an Item holds no reference to an outer instance. Its constructor is
     * package-private, so only code in this package can make Items, while the final fields can be
     * read anywhere.
     */
    public static final class Item {
        /**
         * Stored as given, with no check; several entries pass a blank title, so it can't serve as
         * a key.
         */
        public final String title;
        /**
         * The preset's content, stored verbatim. Many values mix full-width, combining and other
         * non-Latin characters, so String.length counts UTF-16 chars, not visible symbols.
         */
        public final String text;
        /** Space-separated hints for search. */
        public final String tags;

        /**
         * Accepts any values, null included, without validation. Every call in ITEMS passes three
         * non-null literals.
         */
        Item(String title, String text, String tags) {
            this.title = title;
            this.text = text;
            this.tags = tags;
        }
    }

    /**
     * Arrays.asList gives a list that throws UnsupportedOperationException on add or remove but
     * allows set. Because the field is public and shared, set replaces an entry for every reader.
     * Entries are not unique by title or tags: "point" tags both Point and Both ways, "bunny cute"
     * tags both Bunny and Bunny 2, and many titles are blank. Under the space-separated tag rule,
     * "gaming game over" splits into three tokens: "gaming", "game" and "over". The list index is
     * the only position that tells every entry apart.
     */
    public static final List<Item> ITEMS =
            Arrays.asList(
                    new Item("Happy", "", "cute happy face"),
                    new Item("Happy 2", "", "cute happy flower"),
                    new Item("Blush", "(⁄ ⁄•⁄ω⁄•⁄ ⁄)", "cute blush"),
                    new Item("", "", ""),
                    new Item("Tiny happy", "", "happy"),
                    new Item("Excited", "", "happy excited"),
                    new Item("Sparkle", "", "sparkle divider"),
                    new Item("Sparkle 2", "", "sparkle stars"),
                    new Item("Love", "", ""),
                    new Item("", "", ""),
                    new Item("Kiss", "", "kiss love"),
                    new Item("Heart face", "", "love face"),
                    new Item("Love eyes", "", "love cute"),
                    new Item("Couple", "", "couple kiss"),
                    new Item("Holding hands", "(づ｡◕‿‿◕｡)づ", ""),
                    // Group separator (empty) + animal row
                    new Item("", "", ""),
                    new Item("Cat happy", "", ""),
                    new Item("", "", "cat sleepy"),
                    new Item("Bunny", "", "bunny cute"),
                    new Item("Bear", "", "bear"),
                    // Group separator (empty)
                    new Item("", "", ""),
                    // Animal row: mouse, fish, butterfly, shrug
                    new Item("", "", ""),
                    new Item("Mouse", "", "mouse"),
                    new Item("Fish", "", "fish"),
                    new Item("Butterfly", "", "butterfly"),
                    new Item("Shrug", "", "shrug"),
                    new Item("Table flip", "", "angry table flip"),
                    new Item("Put table back", "┬─┬ ノ( ゜-゜ノ)", "table calm"),
                    new Item("Lenny", "( ͡° ͜ʖ ͡°)", "lenny"),
                    new Item("Disapprove", "", "disapprove"),
                    new Item("Look", "", "smirk"),
                    new Item("Why", "", "angry why"),
                    new Item("", "", ""),
                    // Reaction row
                    new Item("Dead", "", "dead"),
                    new Item("Confused", "", "confused"),
                    new Item("Nervous", "", "nervous"),
                    new Item("Sleepy", "", "sleepy"),
                    // Fun row
                    new Item("Dance", "♪┏(・o･)┛♪", "dance"),
                    new Item("Party", "ヽ(⌐■_■)ノ♪♬", "party dance"),
                    new Item("Fight", "", "fight"),
                    new Item("Flex", "ᕙ(⇀‸↼‶)ᕗ", "flex"),
                    new Item("Cute divider", "", "divider love"),
                    new Item("Star divider", "★・・・・・・・★", "divider star"),
                    new Item("Dots divider", "", "divider flower"),
                    new Item("Moon divider", "", "moon divider"),
                    new Item("Hearts divider", "", "heart divider"),
                    new Item("Wave divider", "～～～～～～～～", "divider wave"),
                    new Item("Arrow divider", "➜➜➜➜➜➜➜", "arrow divider"),
                    new Item("Tiny divider", "", "divider sparkle"),
                    new Item("GG", "", "gaming gg"),
                    // Gaming row (with loading)
                    new Item("Game over", "", "gaming game over"),
                    new Item("Controller", "", "gaming controller"),
                    new Item("Victory", "", "gaming victory"),
                    new Item("", "", "gaming afk"),
                    new Item("Loading", "", "loading gaming"),
                    new Item("Full load", "", "loading complete"),
                    new Item("Boss", "", "gaming boss"),
                    new Item("Flower", "", "cute flower"),
                    new Item("", "", ""),
                    // Nature row
                    new Item("Night", "", "night moon"),
                    new Item("Rain", "", "rain"),
                    new Item("Clouds", "", "cloud"),
                    new Item("Stars", "", "stars"),
                    new Item("Magic", "", "magic cute"),
                    new Item("Crown", "", "crown"),
                    // Extra greetings row
                    new Item("Thanks", "", "thanks"),
                    new Item("Hello", "", "hello"),
                    new Item("", "", ""),
                    new Item("Sorry", "", "sorry bow"),
                    new Item("Please", "", "please"),
                    new Item("Yes", "", "yes thumbs up"),
                    new Item("", "", ""),
                    new Item("", "", ""),
                    new Item("", "", "laugh lol"),
                    new Item("", "", ""),
                    // Text box frames row
                    new Item("Big heart", "", "love banner"),
                    new Item("Cute box", "", "cute box"),
                    new Item("Message box", "", "box message"),
                    new Item("Sparkle box", "", "sparkle box"),
                    new Item("Peek", "", ""),
                    // Emotion row
                    new Item("Cheer", "", "cheer happy"),
                    new Item("Proud", "", "proud"),
                    new Item("", "", "hmm suspicious"),
                    new Item("Shock", "", "shock"),
                    new Item("Panic", "", "panic"),
                    new Item("Sweat", "", "sweat awkward"),
                    new Item("Fine", "", "fine shrug"),
                    // Action row
                    new Item("Rage", "", "rage"),
                    new Item("Point", "", "point"),
                    new Item("Both ways", "", "point"),
                    new Item("High five", "", "high five"),
                    new Item("Salute", "", "salute"),
                    new Item("", "", ""),
                    new Item("Facepalm", "", "facepalm"),
                    new Item("", "", ""),
                    new Item("", "", ""),
                    new Item("", "", ""),
                    new Item("", "", ""),
                    // Animal row 2
                    new Item("Bunny 2", "", "bunny cute"),
                    new Item("Duck", "", "duck"),
                    new Item("Bird", "", "bird"),
                    // Heart row 2
                    new Item("Heart rain", "", "heart cute"),
                    new Item("Heart arrow", "", "heart arrow"),
                    new Item("Love note", "", "love music"),
                    new Item("Pink vibes", "୨୧ ───── ୨୧", "pink divider"),
                    new Item("Ribbon", "", "ribbon divider"),
                    // Divider row
                    new Item("Bow divider", "", "bow divider"),
                    new Item("Soft divider", "", "soft star divider"),
                    new Item("Cloud divider", "", "cloud cute"),
                    new Item("Butterfly divider", "ʚɞ ───── ʚɞ", "butterfly divider"),
                    new Item("Flower divider 2", "", "flower divider"),
                    // Gaming row 2
                    new Item("Gaming ready", "[ READY ] ▶", "gaming ready"),
                    new Item("Level up", "★ LEVEL UP ★", "gaming level"),
                    new Item("Winner", "", "gaming winner"),
                    new Item("Respawn", "↻ RESPAWN ↻", "gaming respawn"),
                    new Item("Critical", "!! CRITICAL !!", "gaming critical"),
                    new Item("HP full", "", "gaming hp"),
                    new Item("", "", ""),
                    new Item("Mana", "", "gaming mana"),
                    new Item("Quest", "⚔ QUEST ACCEPTED ⚔", "gaming quest"),
                    new Item("Achievement", "★ ACHIEVEMENT UNLOCKED ★", "gaming achievement"),
                    // Symbol row
                    new Item("Arrow right", "", "arrow"),
                    new Item("Arrow left", "", "arrow"),
                    new Item("Double arrow", "", "arrow divider"),
                    new Item("Warning", "", "warning box"),
                    new Item("Quote", "", "quote"),
                    new Item("Bracket", "", "bracket"),
                    // Weather row 2
                    new Item("Tiny stars", "", "stars sun"),
                    new Item("Good morning", "", "morning"),
                    new Item("Good night", "☾ GOOD NIGHT ☽", "night"),
                    // Answer row
                    new Item("Miss you", "♡ I MISS YOU ♡", "love miss you"),
                    new Item("Love you", "♡ I LOVE YOU ♡", "love"),
                    new Item("Hugs", "", ""),
                    // Cheer row
                    new Item("Congrats", "☆*:.｡. CONGRATS .｡.:*☆", "congrats"),
                    new Item("Welcome", "✧ WELCOME ✧", "welcome"),
                    new Item("Be right back", "", ""),
                    new Item("On my way", "➜ ON MY WAY ➜", ""),
                    // Cute rows
                    new Item("Music", "", "music"),
                    new Item("Coffee", "", "coffee"),
                    new Item("", "且_(ﾟ◇ﾟ；)ノﾞ", ""),
                    new Item("Food", "", ""),
                    // Fun row
                    new Item("Fire", "", "fire divider"),
                    new Item("", "", "ice divider"),
                    new Item("Lightning", "", "lightning"),
                    new Item("Skull", "", "skull"));
}
