/*
 * Covers the settings screen and the other menu actions of MainActivity under Robolectric.
 * Settings are opened as the main activity starts them, and the started intent is kept in a static
 * field so back can deliver RESULT_OK for it, which means openSettings must run before back. The
 * tests check text size validation, how the background and font are stored, screen-on and
 * brightness applied to the window on return, host and language changes taking effect on restart,
 * help, backup save and restore with a faked sign-in result, the consent dialog, the uncaught
 * exception handler, and the menu's cache clearing and exit.
 */
package com.stack.booklib2;

import static com.stack.booklib2.TestApp.awaitBackground;
import static com.stack.booklib2.TestApp.click;
import static com.stack.booklib2.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import unnamed.CustomizedExceptionHandler;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Opens the settings from the menu, as the user does; the main activity waits for the result. */
	private static Preferences openSettings(MainActivity activity) {
		click(activity, R.id.btn_settings);
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		menu.findViewById(R.id.change_style).performClick();
		settingsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(Preferences.class, settingsIntent).setup().get();
	}

	/**
	 * Set by openSettings and read by back, so back answers the most recently opened settings.
	 */
	private static Intent settingsIntent;

	/** Back from the settings. */
	private static void back(MainActivity activity) {
		shadowOf(activity).receiveResult(settingsIntent, Activity.RESULT_OK, new Intent());
		idle();
	}

	/** What the preference asks before it stores a new value. */
	private static boolean change(Preference preference, Object value) {
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	/** A tap on the preference's row of the settings list. */
	private static void tap(Preferences settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == settings.findPreference(key))
				list.performItemClick(null, i, i);
		idle();
	}

	@Test
	public void theTextSizeTakesOneToSixtyFourAndRefusesTheRest() {
		Preferences settings = openSettings(TestApp.start());
		Preference size = settings.findPreference(Preferences.TEXT_SIZE_KEY);
		// "0" and "65" are out of range, while "" and "ab" are not numbers. Resetting the toasts
		// first ensures the error toast came from this refusal.
		for (String refused : new String[]{"0", "65", "", "ab"}) {
			ShadowToast.reset();
			assertFalse(change(size, refused));
			assertEquals(settings.getString(R.string.font_size_error), ShadowToast.getTextOfLatestToast());
		}
		assertTrue(change(size, "1"));
		assertTrue(change(size, "64"));
	}

	@Test
	public void theListsStoreTheBackgroundAsAnIntAndTheFontAsItsPosition() {
		Preferences settings = openSettings(TestApp.start());
		// The background list value "2" is stored as the int 2 under scheme_id, the key the reader
		// reads.
		change(settings.findPreference("list_bg"), "2");
		assertEquals(2, prefs().getInt("scheme_id", 0));

		tap(settings, Preferences.FONT_TYPE);
		AlertDialog fonts = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView rows = fonts.getListView();
		assertEquals(Style.FontType.values().length, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(3, null, rows);
		// the row and its radio button take the position as their id
		RadioButton radio = (RadioButton) ((android.view.ViewGroup) row).getChildAt(0);
		assertEquals("Gothic", radio.getText().toString());
		radio.performClick();
		// Choosing the fourth font stores its position as the string "3" and closes the dialog.
		assertEquals("3", prefs().getString(Preferences.FONT_TYPE, "0"));
		assertFalse(fonts.isShowing());
	}

	@Test
	public void theScreenChecksChangeTheWindowOnReturn() {
		MainActivity activity = TestApp.start();
		// The system brightness is set before the settings open, so the window can take it on
		// return.
		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
		Preferences settings = openSettings(activity);
		// The screen-on box starts checked, so one tap clears it.
		tap(settings, Preferences.TURN_ON_SCREEN_KEY);
		assertFalse(((CheckBoxPreference) settings.findPreference(Preferences.TURN_ON_SCREEN_KEY)).isChecked());
		back(activity);
		WindowManager.LayoutParams window = activity.getWindow().getAttributes();
		assertEquals(0, window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// the system brightness, 51 of 255
		assertEquals(0.2f, window.screenBrightness, 0.001f);

		settings = openSettings(activity);
		// Tapping the brightness box and checking screen-on again gives the keep-screen-on flag
		// and a brightness of -1, the window's setting for no override.
		tap(settings, Preferences.TURN_ON_BRIGHT_KEY);
		tap(settings, Preferences.TURN_ON_SCREEN_KEY);
		back(activity);
		window = activity.getWindow().getAttributes();
		assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(-1f, window.screenBrightness, 0.001f);
	}

	@Test
	public void theServerAndLanguageChoicesBringTheActivityBackChanged() {
		ActivityController<MainActivity> main = TestApp.launch();
		Preferences settings = openSettings(main.get());
		// Tapping the server box stores true and starts MainActivity again, and the next resume
		// switches the host to the mirror.
		tap(settings, util.KEY_SET_PROXY);
		assertTrue(prefs().getBoolean(util.KEY_SET_PROXY, false));
		Intent restart = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		main.pause().stop().restart().start().resume();
		idle();
		assertEquals("http://library-mirror.example", util.ereading_host);

		settings = Robolectric.buildActivity(Preferences.class).setup().get();
		// The language is stored as "en", and after the restart cycle the start screen's labels
		// are in English.
		change(settings.findPreference(util.KEY_SET_LANGUAGE), "en");
		assertEquals("en", prefs().getString(util.KEY_SET_LANGUAGE, "ru"));
		main.pause().stop().restart().start().resume();
		idle();
		assertEquals("Search", ((TextView) main.get().findViewById(R.id.btn_search)).getText().toString());
	}

	@Test
	public void helpShowsTheHelpTextAndALongPressOpensTheLink() {
		MainActivity activity = TestApp.start();
		click(activity, R.id.btnHelp);
		Intent help = shadowOf(activity).getNextStartedActivity();
		HelpActivity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		// The help button opens the help screen with its text, while a long press starts a view
		// intent for a link.
		assertTrue(((TextView) screen.findViewById(R.id.txtHelp)).getText().toString().startsWith("Главный экран"));

		assertTrue(activity.findViewById(R.id.btnHelp).performLongClick());
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertNotNull(link.getData());
	}

	@Test
	public void aBackupIsSavedAfterSignInAndRestoredIntoTheListsThere() {
		// The book is added to favourites first, so there is something to back up.
		MainActivity activity = TestApp.openBook("Каштанка");
		activity.findViewById(R.id.btn_favorite).performClick();
		click(activity, R.id.btn_settings);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.backup).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(BackupActivity.class.getName(), started.getComponent().getClassName());

		// favourites alone are worth a backup
		BackupActivity backup = Robolectric.buildActivity(BackupActivity.class, started).setup().get();
		View save = backup.findViewById(R.id.btnSave);
		assertEquals(View.VISIBLE, save.getVisibility());
		save.performClick();
		// Sign-in is answered with a result carrying an id and an email, as the sign-in screen
		// would, and the account label then shows the email.
		Intent signIn = shadowOf(backup).getNextStartedActivityForResult().intent;
		shadowOf(backup).receiveResult(signIn, Activity.RESULT_OK,
				new Intent().putExtra("id", "104857600000000000001").putExtra("email", "reader@mail.example"));
		assertEquals("Аккаунт: reader@mail.example",
				((TextView) backup.findViewById(R.id.txtAccount)).getText().toString());
		// Confirming the save starts the upload behind a progress dialog, which the test waits to
		// close.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		TestApp.waitFor(() -> !progress.isShowing());

		// on the same account the lists come back, merged with what is here
		Tools.removeFromFavorites(backup, 106L);
		Book other = new Book();
		other.setId(107L);
		other.setTitle("Собака Баскервилей");
		Tools.addToFavorites(backup, other);
		backup = Robolectric.buildActivity(BackupActivity.class, started).setup().get();
		backup.findViewById(R.id.btnRestore).performClick();
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& backupQuestion().equals(RuntimeEnvironment.getApplication().getString(R.string.backup_ask_restore)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		List<Long> ids = new ArrayList<>();
		for (Object book : Tools.getFavorites(backup))
			ids.add(((Book) book).getId());
		ids.sort(null);
		// The restored list holds the removed book 106 again alongside 107, added locally after
		// the save.
		assertEquals(List.of(106L, 107L), ids);

		// After logging out, the account label is hidden, and a restore has to sign in again;
		// cancelling that sign-in gives the login error toast.
		backup.findViewById(R.id.btnLogout).performClick();
		assertEquals(View.INVISIBLE, backup.findViewById(R.id.txtAccount).getVisibility());
		backup = Robolectric.buildActivity(BackupActivity.class, started).setup().get();
		backup.findViewById(R.id.btnRestore).performClick();
		signIn = shadowOf(backup).getNextStartedActivityForResult().intent;
		shadowOf(backup).receiveResult(signIn, Activity.RESULT_CANCELED, new Intent());
		assertEquals(backup.getString(R.string.backup_login_error), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A dialog without a title yields an empty string, so the poll in the restore step does not
	 * fail on null.
	 */
	private static String backupQuestion() {
		CharSequence title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
		return title == null ? "" : title.toString();
	}

	@Test
	public void consentIsAskedUntilAChoiceIsStored() {
		// On a first start with no stored choice, the consent dialog is the first dialog shown and
		// its message ends with the privacy page.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog form = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertTrue(shadowOf(form).getMessage().toString().endsWith("/privacy.html"));
		// The negative button stores the non-personalized status, so the next start shows no
		// consent dialog.
		form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());

		ShadowDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(shadowOf((AlertDialog) dialog).getMessage().toString().endsWith("/privacy.html"));
	}

	@Test
	public void anUncaughtExceptionLeavesItsTraceThenGoesToThePreviousHandler() throws Exception {
		// The app installs this handler at startup. The test swaps in a collector as the default
		// before building a new handler, so the new handler hands the crash on to the collector.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomizedExceptionHandler);
		List<Throwable> handedOn = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
		Thread.UncaughtExceptionHandler handler = new CustomizedExceptionHandler("StackTraces");
		IllegalStateException crash = new IllegalStateException("crash for the log");
		handler.uncaughtException(Thread.currentThread(), crash);

		// One trace file is written under the named folder on external storage and holds the
		// exception message.
		File[] traces = new File(Environment.getExternalStorageDirectory(), "StackTraces").listFiles();
		assertEquals(1, traces.length);
		assertTrue(new String(Files.readAllBytes(traces[0].toPath())).contains("crash for the log"));
		assertEquals(List.of(crash), handedOn);
	}

	@Test
	public void outsideTheReaderTheMenuClearsTheCacheAndExits() throws Exception {
		MainActivity activity = TestApp.start();
		// A one-byte file stands in for a downloaded book, enough for the clear action to find and
		// delete it.
		File file = new File(Book.DOWNLOAD_PATH, "Каштанка_106.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[]{1});

		click(activity, R.id.btn_settings);
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Outside a reader the menu's reading section is gone, and clear removes the downloads and
		// confirms with a toast.
		assertEquals(View.GONE, menu.findViewById(R.id.reading_menu).getVisibility());
		menu.findViewById(R.id.clear).performClick();
		assertFalse(file.exists());
		assertEquals(activity.getString(R.string.str_clear_done), ShadowToast.getTextOfLatestToast());

		click(activity, R.id.btn_settings);
		// The exit item finishes the activity.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.exit).performClick();
		assertTrue(activity.isFinishing());
	}
}
