/*
 * Holds process-wide state for the app: the default shared preferences and a needRecreate flag.
 * onCreate installs a crash handler, gives WebView separate data per process and then loads the
 * preferences; every static helper except isNeedRecreate does nothing while mPreferences is still
 * null. setLocale and restart set needRecreate and bring MainActivity forward, activities call
 * isNeedRecreate to consume the flag and recreate once, and updateLocale applies the stored
 * language to a context's resources.
 */
package com.stack.booklib2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;

import androidx.multidex.MultiDexApplication;

import java.util.Locale;
import java.util.Objects;

import unnamed.CustomizedExceptionHandler;

public class MyApplication extends MultiDexApplication{
	SharedPreferences mPreferences;
	boolean needRecreate=false;
	boolean isUseNotMain=false;

	public static void isNeedRecreate(Activity act){
	    MyApplication ma=(MyApplication) act.getApplicationContext();
	    if (ma!=null){
	        if (ma.needRecreate){
	            // Cleared before recreate so that the recreated activity, calling this again, does
	            // not recreate in a loop.
	            ma.needRecreate=false;
	            act.recreate();
	        }
	    }
	}
	
	public static void restart(Context act){
		MyApplication ma=(MyApplication) act.getApplicationContext();
		if (ma.mPreferences!=null)
        {
			ma.needRecreate=true;
            Intent intent = new Intent(act, MainActivity.class);
            // NEW_TASK lets the start succeed from a non-Activity context; CLEAR_TOP removes
            // activities above an existing MainActivity in its task.
            intent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            act.startActivity(intent);
        }		
	}
	public static void setLocale(Activity act, String lang)
	{
		MyApplication ma=(MyApplication) act.getApplicationContext();
		if (ma.mPreferences!=null)
        {
			Log.i("***SET LOCALE","LOCALE:"+lang);
            SharedPreferences.Editor ed=ma.mPreferences.edit();
            ed.putString(util.KEY_SET_LANGUAGE, lang);
            // commit writes synchronously, so a following updateLocale call already reads the new
            // language.
            ed.commit();
            ma.needRecreate=true;
            Intent intent = new Intent(act, MainActivity.class);
            intent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            act.startActivity(intent);
        }
	}
	public static void setMainServer(MainActivity act)
	{
		MyApplication ma=(MyApplication) act.getApplicationContext();
		if (ma.mPreferences!=null)
        {
			// Flips the stored proxy flag on each call, then recreates the given activity.
			boolean setting=ma.mPreferences.getBoolean(util.KEY_SET_PROXY, false);
            SharedPreferences.Editor ed=ma.mPreferences.edit();
            ed.putBoolean(util.KEY_SET_PROXY, !setting);
            ed.commit();
			act.recreate();
		}
	}
	public static void updateLocale(Context context)
	{
		MyApplication ma=(MyApplication) context.getApplicationContext();
		if (ma.mPreferences!=null)
        {
			String lang=ma.mPreferences.getString(util.KEY_SET_LANGUAGE, util.default_locale);
			Log.i("***UPDATE LOCALE","LOCALE:"+lang);
	        // The stored language string, for example "en", becomes both the JVM default locale
	        // and this context's resource locale, so resources resolved from it afterwards use
	        // that language.
	        Locale loc = new Locale(lang);
	        Locale.setDefault(loc);
	        Resources res=context.getResources();
	        Configuration conf=res.getConfiguration();
	        conf.setLocale(loc);
	        res.updateConfiguration(conf,res.getDisplayMetrics());
        }
	}

	void initWebView() {
		try {
			int p = android.os.Build.VERSION.SDK_INT;
			// From Android P on, WebView data directories cannot be shared between processes, so
			// each process whose name differs from the package name gets its own suffix while the
			// main process keeps the default directory.
			if (p >= android.os.Build.VERSION_CODES.P) {
				String packageName = this.getPackageName();
				String processName = Application.getProcessName();
				if (!Objects.equals(packageName, processName)) {
					WebView.setDataDirectorySuffix(processName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onCreate() {
        // Installed before super.onCreate so crashes during the rest of startup also reach this
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler("StackTraces"));        
		super.onCreate();
		initWebView();
        // Assigned last; until here the static helpers see null preferences and return without
        // acting.
        mPreferences=PreferenceManager.getDefaultSharedPreferences(this);
	}
}
