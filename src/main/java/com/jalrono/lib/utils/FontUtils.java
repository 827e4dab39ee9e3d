package com.jalrono.lib.utils;

import android.graphics.Typeface;

public class FontUtils {

    /** The station alarm's large texts: the bold font FontLoader loaded. */
    public static Typeface getAlarmTypeface() {
        return FontLoader.getFontBold();
    }
}
