/*
 * Holds app-wide constants and two helpers: a per-install identifier kept in preferences, and a
 * dp-to-pixel conversion.
 */
package com.stack.booklib2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.UUID;

public class util {
    /**
     * Loads the identifier from its preferences file once, or creates a random UUID and commits it
     * when none is stored, then serves it from the static field. Synchronization keeps concurrent
     * first calls from creating two identifiers.
     */
    public static synchronized String getID(Context cnt) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = cnt.getSharedPreferences(
                    PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.commit();
            }
        }
        return uniqueID;
    }
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static String uniqueID = null;
    public static String love_domain = "booksite.example";
    /**
     * The host strings are built from the domain fields at class load, so reassigning a domain
     * later does not change them.
     */
    public static String love_host = "https://"+love_domain;

    public static String ereading_domain = "readsite.example";
    public static String ereading_host = "http://"+ereading_domain;

    public static boolean FG_SAMSUNG;
    public static String KEY_FG_ERIDING = "KEY_FG_ERIDING";
    static String KEY_AD_TIME = "KEY_AD_TIME";
    static String KEY_SET_LANGUAGE = "KEY_SET_LANGUAGE";
    static String KEY_SET_PROXY = "KEY_FG_PROXY";
    static String default_locale = "ru";

    public static float convertDpToPixel(Context ctx, float dp){
        Resources resources = ctx.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is Android's baseline density, so 10 dp at 320 dpi gives 20 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
}
