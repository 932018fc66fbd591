package com.quanedor.app;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        private mipmap() {}
    }
}
