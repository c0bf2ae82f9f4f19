package it.selvitro.core;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int coastline_art = 0x7f040000;
        public static int plane_marker = 0x7f04002a;
        public static int train_marker = 0x7f04002b;
    }
}
