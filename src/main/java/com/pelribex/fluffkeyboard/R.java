package com.pelribex.fluffkeyboard;

/** Android resource IDs. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int fluffboard_icon = 0x7f07008a;
        public static int key_emoji = 0x7f0700d3;
        public static int powered_by_klipy = 0x7f07011c;
        public static int toolbar_clipboard = 0x7f07011e;
        public static int toolbar_emotes = 0x7f07011f;
        public static int toolbar_gif = 0x7f070120;
        public static int toolbar_settings = 0x7f070121;
        public static int toolbar_sticker = 0x7f070122;
        public static int toolbar_text_shortcuts = 0x7f070123;
        public static int toolbar_themes = 0x7f070124;

        private drawable() {}
    }

    public static final class raw {
        public static int fluffboard_en_words = 0x7f0e0000;

        private raw() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f10000b;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;
        public static int method = 0x7f120001;

        private xml() {}
    }
}
