package org.tormeren.noduserp;

public final class R {
    public static final class attr {}

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }

    public static final class style {
        public static final int Tema = 0x7f030000;
    }
}
