package com.fenlania.unityads;

public final class R {
    private R() {}

    public static final class string {
        public static int lib_name = 0x7f0e004a;

        private string() {}
    }

}
