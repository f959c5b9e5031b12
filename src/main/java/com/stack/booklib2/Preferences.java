/*
 * A settings screen built from the settings XML; its list entries come from Style's enums, and
 * typed values are checked before they are stored. onCreate fills the background and font lists,
 * with enum names as entries and ordinals as values, attaches change listeners, then calls init,
 * which copies the stored values into the widgets. onStart calls init again, so the screen shows
 * the stored values each time it appears. The background and font listeners write the chosen value
 * themselves and return false, the text size listener validates input, and proxy and language
 * changes go to MyApplication. Going back returns RESULT_OK to the caller.
 */
package com.stack.booklib2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity {

    /**
     * Public, non-final key names; this screen reads and writes preferences under them.
     */
    public static String TEXT_SIZE_KEY = "text_size";
    public static String LIST_BG_KEY = "scheme_id";
    public static String FONT_TYPE = "font_type_pref";
    public static String TURN_ON_SCREEN_KEY = "turn_on_screen";
    public static String ADS_COUNT = "ads_pref";
    public static String ADS_COUNT_VALUE = "ads_count";
    public static String TURN_ON_BRIGHT_KEY = "turn_on_bright";

    private EditTextPreference textSizePref;
    private ListPreference listBg;
    private CheckBoxPreference turnOnScreen;
    private ListPreference listLang;
    private ListPreference fontType;

    /**
     * Needs textSizePref, turnOnScreen, listBg and fontType already looked up, so onCreate calls
     * it only after all four are assigned.
     */
    private void init() {
        SharedPreferences defaultPerfeneces = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults when nothing is stored: text size "16", the first background, the screen option
        // on and the first font.
        String textSize = defaultPerfeneces.getString(TEXT_SIZE_KEY, "16");
        // The background is stored as an int under scheme_id, not under the list's own key
        // "list_bg", so it is read back with getInt.
        Integer listBgId = defaultPerfeneces.getInt(LIST_BG_KEY, 0);
        Boolean turnOnScr = defaultPerfeneces.getBoolean(TURN_ON_SCREEN_KEY, true);
        // The font is stored as its ordinal in text form and is parsed here into a list index.
        int font = Integer.parseInt(defaultPerfeneces.getString(FONT_TYPE, "0"));
        textSizePref.setText(textSize);
        textSizePref.setSummary(textSize);
        turnOnScreen.setChecked(turnOnScr);
        // Out-of-range indexes fall back to 0. With 8 background styles, a stored 9 fails the
        // bound check and selects index 0, Beige.
        listBg.setValueIndex(listBgId < listBg.getEntries().length && listBgId >= 0 ? listBgId : 0);
        fontType.setValueIndex(font < fontType.getEntries().length && font >= 0 ? font : 0);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The incoming context is passed to MyApplication.updateLocale before it is attached as
        // this activity's base.
        MyApplication.updateLocale(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        // An empty intent with RESULT_OK is set before the activity finishes, so the screen that
        // started this one for a result receives OK.
        setResult(RESULT_OK, i);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        listBg = (ListPreference) findPreference("list_bg");
        // Entries show each constant's name, and values are its ordinal as text, so list index,
        // value and ordinal are the same number. For example, Dark is index 2 with value "2".
        String[] listBgValues = new String[Style.BackgroundStyle.values().length];
        String[] listBgEntries = new String[Style.BackgroundStyle.values().length];
        for (int i = 0; i < listBgEntries.length; i++) {
            listBgEntries[i] = Style.BackgroundStyle.values()[i].name();
            listBgValues[i] = "" + Style.BackgroundStyle.values()[i].ordinal();
        }
        listBg.setEntries(listBgEntries);
        listBg.setEntryValues(listBgValues);
        // Stores the choice itself as an int under LIST_BG_KEY and returns false to skip the
        // normal change path. It then selects the index directly, which works only because index
        // and value are equal.
        listBg.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(Preferences.this).edit();
                e.putInt(LIST_BG_KEY, Integer.parseInt("" + newValue));
                e.commit();
                int val = Integer.parseInt("" + newValue);
                listBg.setValueIndex(val);
                return false;
            }
        });
        initFontTypePref();
        // Text size is kept as a string under its own key, text_size, by the EditTextPreference.
        textSizePref = (EditTextPreference) findPreference(TEXT_SIZE_KEY);
        textSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Empty text and anything containing a non-digit are rejected with a toast, so
                // signs and spaces fail at this step.
                if (newValue.toString().equals("") || !newValue.toString().matches("\\d*")) {
                    Toast.makeText(Preferences.this, R.string.font_size_error, Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    try {
                        // A digit string too long for an int makes parseInt throw, and the catch
                        // turns that into the same error toast.
                        int fontSize = Integer.parseInt(newValue.toString());
                        // The accepted range is 1 to 64. "80" is refused, while "20" is stored and
                        // shown as the summary.
                        if (fontSize < 1 || fontSize > 64) {
                            Toast.makeText(Preferences.this, R.string.font_size_error, Toast.LENGTH_LONG).show();
                            return false;
                        } else {
                            textSizePref.setSummary("" + fontSize);
                            return true;
                        }
                    } catch (Exception e) {
                        Toast.makeText(Preferences.this, R.string.font_size_error, Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }
        });

        // This is the last of the four fields init uses, so init has to come after this lookup.
        turnOnScreen = (CheckBoxPreference) findPreference(TURN_ON_SCREEN_KEY);
        init();
        // Returning true lets the checkbox store the new value. MyApplication.restart is called
        // with this activity before the listener returns.
        CheckBoxPreference proxyPref = (CheckBoxPreference) findPreference(util.KEY_SET_PROXY);
        proxyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                MyApplication.restart(Preferences.this);
                return true;
            }
        });
        listLang = (ListPreference) findPreference(util.KEY_SET_LANGUAGE);
        // Returns false, so the list itself does not store the choice; the value is handed to
        // MyApplication.setLocale as a string.
        listLang.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newVal) {
                Log.i("***LANG", "" + newVal);
                MyApplication.setLocale(Preferences.this, String.valueOf(newVal));
                return false;
            }
        });
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
    }

    /**
     * Follows the same pattern as the background list, but the chosen ordinal is stored as a
     * string under FONT_TYPE, the list's own key, which matches how init parses it.
     */
    private void initFontTypePref() {
        fontType = (ListPreference) findPreference(FONT_TYPE);
        String[] listFontTypeValues = new String[Style.FontType.values().length];
        String[] listFontTypeEntries = new String[Style.FontType.values().length];
        for (int i = 0; i < listFontTypeEntries.length; i++) {
            listFontTypeEntries[i] = Style.FontType.values()[i].name();
            listFontTypeValues[i] = "" + Style.FontType.values()[i].ordinal();
        }
        fontType.setEntries(listFontTypeEntries);
        fontType.setEntryValues(listFontTypeValues);
        fontType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(Preferences.this).edit();
                e.putString(FONT_TYPE, "" + newValue);
                e.commit();
                int val = Integer.parseInt("" + newValue);
                fontType.setValueIndex(val);
                return false;
            }
        });

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The first child of the content frame gets padding equal to the system bar insets. The
        // insets are consumed so its descendants do not apply them again. If the frame has no
        // child, no listener is set.
        View view = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if (view != null) {
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }
    }

    @Override
    protected void onStart() {
        // init runs before super.onStart, so the widgets are refreshed from storage every time the
        // screen starts, including right after onCreate.
        init();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
