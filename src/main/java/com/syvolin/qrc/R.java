package com.syvolin.qrc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class color {
        public static final int colorAccent=0x7f0a0037;
        public static final int colorPrimary=0x7f0a0038;
        public static final int colorPrimaryDark=0x7f0a0039;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f0b0023;
        public static final int activity_vertical_margin=0x7f0b006f;
    }
    public static final class id {
        public static final int activity_qrc=0x7f100223;
    }
    public static final class layout {
        public static final int activity_qrc=0x7f04004f;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f08003a;
    }
    public static final class style {
        public static final int AppTheme=0x7f0d00a5;
    }
}
