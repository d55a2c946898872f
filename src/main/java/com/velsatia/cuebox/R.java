package com.velsatia.cuebox;

public final class R {
    public static final class xml {
        public static final int net = 0x7f040000;
    }
    public static final class style {
        public static final int Cue = 0x7f030000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }
    public static final class drawable {
        public static final int ic_back = 0x7f010000;
        public static final int ic_fore = 0x7f010001;
    }
}
