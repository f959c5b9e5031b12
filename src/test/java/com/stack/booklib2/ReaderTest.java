/*
 * Drives the reading screens end to end through MainActivity under Robolectric. Static helpers
 * open a book and press read, send key presses, synthesize swipes, pick items from the settings
 * popup, fill the go-to-page dialog and answer alert dialogs. Each helper idles the main looper or
 * waits for background work, so the next assertion sees a settled screen. The paged reader and the
 * curl reader are both covered; the curl view's GL callbacks are called by hand. The tests check
 * the current/total counter, bookmarks, remote pages of a library book, volume keys, go-to-page
 * clamping, style changes and cut indexes kept per text size.
 */
package com.stack.booklib2;

import static com.stack.booklib2.TestApp.awaitBackground;
import static com.stack.booklib2.TestApp.idle;
import static com.stack.booklib2.TestApp.openBook;
import static com.stack.booklib2.TestApp.shown;
import static com.stack.booklib2.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.stack.booklib2.curl.PageFlipView;
import com.stack.booklib2.fragments.ReadingCurlFragment;
import com.stack.booklib2.fragments.ReadingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

	/**
	 * Opens the book's info screen, presses read, and waits for the background work, which
	 * includes any download and the page cutting, before handing back the activity.
	 */
	static MainActivity read(String title) {
		MainActivity activity = openBook(title);
		shown(activity).getView().findViewById(R.id.read).performClick();
		awaitBackground(activity);
		return activity;
	}

	/**
	 * Only valid while the paged reader is on screen; the cast fails for the curl reader.
	 */
	static ReadingFragment reader(MainActivity activity) {
		return (ReadingFragment) shown(activity);
	}

	/**
	 * Joins the two page views into one string such as "2/3", with the one-based current page
	 * before the slash.
	 */
	static String counter(MainActivity activity) {
		return text(shown(activity).getView(), R.id.current_page) + "/" + text(shown(activity).getView(), R.id.total_pages);
	}

	/**
	 * Sends a down and an up event as one press and then idles, so page changes posted to the main
	 * looper have landed before the caller asserts.
	 */
	static void key(MainActivity activity, int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	/**
	 * Synthesizes a horizontal drag at mid-height: down at fromX, ten moves in equal steps, and up
	 * at toX 120 ms after the down. For 280 to 20 each step moves 26 px left, which the tests use
	 * as a forward turn.
	 */
	static void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, y, 0));
		idle();
	}

	/**
	 * Opening the menu is a click on the settings button; the popup is then found as the latest
	 * popup window Robolectric recorded.
	 */
	static View menu(MainActivity activity) {
		TestApp.click(activity, R.id.btn_settings);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/**
	 * The click must report handled, so a missing or disabled menu item fails here rather than at
	 * a later assertion.
	 */
	static void choose(MainActivity activity, int item) {
		assertTrue(menu(activity).findViewById(item).performClick());
		idle();
	}

	/**
	 * Asserts the positive button is enabled for whatever was typed; the tests also type "abc" and
	 * "999", so the dialog must allow those.
	 */
	static void goToPage(MainActivity activity, String typed) {
		choose(activity, R.id.go_to_page);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.go_to_page)).setText(typed);
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * The message is checked before the button is pressed, so the wrong dialog fails the test
	 * instead of being answered blindly.
	 */
	static void answer(String question, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void aBookNotDownloadedIsFetchedPaginatedAndCountedThenCutFromTheCache() {
		// This book is not downloaded yet, so reading it fetches the text into temp.txt first.
		MainActivity activity = read("Детство");
		assertTrue(new File(Book.DOWNLOAD_PATH + "temp.txt").exists());
		ReadingFragment reader = reader(activity);
		assertTrue(reader.getQuote().startsWith("Утро началось"));
		String[] count = counter(activity).split("/");
		assertEquals("1", count[0]);
		int pages = Integer.parseInt(count[1]);
		assertTrue(pages > 2);

		// saved from temp.txt, then opened again: cut at the stored indexes at once, with no
		// background work
		choose(activity, R.id.save_book);
		assertTrue(new File(Book.DOWNLOAD_PATH + "Детство_101.txt").exists());
		assertEquals(1, Tools.getDownloads(activity).size());
		activity.onBackPressed();
		answer(activity.getString(R.string.add_to_bookmarks_question), AlertDialog.BUTTON_NEGATIVE);
		awaitBackground(activity);
		// The second open must not show a progress dialog, proof that the stored cut indexes were
		// used synchronously, and the total page count must match the first cut.
		shown(activity).getView().findViewById(R.id.read).performClick();
		idle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals("1/" + pages, counter(activity));
	}

	@Test
	public void aBookmarkOpensItsPageAndThePagerAndVolumeKeysTurnPages() {
		MainActivity activity = read("Детство");
		String second = "" + reader(activity).getBookmark().getQuotation();
		// Volume down turns forward. The reader's page is zero-based, so it reads 1, while the
		// counter and the bookmark show the one-based 2.
		key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(1, reader(activity).getPage());
		assertTrue(counter(activity).startsWith("2/"));
		Bookmark bookmark = reader(activity).getBookmark();
		assertEquals(2, bookmark.getPage());
		key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(0, reader(activity).getPage());
		// Volume up on the first page does not move below zero.
		key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(0, reader(activity).getPage());

		View pager = shown(activity).getView().findViewById(R.id.pager);
		// A right-to-left drag turns forward; the pager settles through scrolling, hence waiting
		// for the page rather than asserting at once.
		swipe(pager, 280, 20);
		TestApp.waitFor(() -> reader(activity).getPage() == 1);
		assertTrue(counter(activity).startsWith("2/"));

		// Reopening with the bookmark lands on its page and shows the same quotation that was
		// stored with it.
		activity.showReadingView(bookmark.getBook(), bookmark);
		awaitBackground(activity);
		assertEquals(1, reader(activity).getPage());
		assertEquals(bookmark.getQuotation(), reader(activity).getQuote());

		// counted anew, the first open stores the bookmark's own page
		Tools.removeAllCutIndexes(activity);
		activity.showReadingView(bookmark.getBook(), bookmark);
		awaitBackground(activity);
		assertEquals(1, reader(activity).getPage());
		// The bookmark stored under book id 101 keeps its one-based page 2 after the recount.
		assertEquals(2, Tools.getBookmark(activity, 101L).getPage());
	}

	@Test
	public void aSecondLibraryBookIsReadPageByPageAndASwipeOutLoadsTheNeighbour() throws Exception {
		MainActivity activity = read("Человек-невидимка");
		ReadingFragment reader = reader(activity);
		assertTrue(reader.getQuote().startsWith("Незнакомец появился"));
		// For this library book the counter counts remote pages, loaded one at a time, three in
		// all.
		assertEquals("1/3", counter(activity));
		File cache = new File(reader.getBook().getBookJsonPath());
		// The book's JSON cache grows by one line per remote page loaded: one after opening, two
		// after the swipe-out fetches the next page.
		assertEquals(1, Files.readAllLines(cache.toPath(), Charset.forName("windows-1251")).size());

		View pager = shown(activity).getView().findViewById(R.id.pager);
		swipe(pager, 280, 20);
		awaitBackground(activity);
		assertEquals("2/3", counter(activity));
		assertTrue(reader.getQuote().startsWith("Хозяйка гостиницы"));
		assertEquals(2, Files.readAllLines(cache.toPath(), Charset.forName("windows-1251")).size());

		// one swipe-out a gesture: the next counts once the pages are in
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		// Swiping back to the first remote page adds no line, since that page is already in the
		// cache.
		swipe(pager, 20, 280);
		awaitBackground(activity);
		assertEquals("1/3", counter(activity));
		assertTrue(reader.getQuote().startsWith("Незнакомец появился"));
		assertEquals(2, Files.readAllLines(cache.toPath(), Charset.forName("windows-1251")).size());

		// the volume key turns remote pages too, and stops at the last one
		key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		awaitBackground(activity);
		key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		awaitBackground(activity);
		assertEquals("3/3", counter(activity));
		key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		awaitBackground(activity);
		assertEquals("3/3", counter(activity));

		// the typed number is a remote page, also when it equals the screen page; "0" is the first
		goToPage(activity, "1");
		awaitBackground(activity);
		assertEquals("1/3", counter(activity));
		goToPage(activity, "3");
		awaitBackground(activity);
		goToPage(activity, "0");
		awaitBackground(activity);
		assertEquals("1/3", counter(activity));
		assertEquals(1, reader.getBookmark().getPage());

		// past the last remote page, though not past this one's screen pages
		largeText(activity);
		// At text size 60, remote page 3 spans more than four screen pages, so "4" is past the
		// last remote page but still a valid screen page. It must land on remote page 3, whose
		// text begins with "Постоялец".
		goToPage(activity, "4");
		awaitBackground(activity);
		assertEquals("3/3", counter(activity));
		assertTrue(reader.getQuote().startsWith("Постоялец"));
	}

	/** Text so large that a remote page takes more screen pages than the book has remote pages. */
	static void largeText(MainActivity activity) {
		choose(activity, R.id.change_style);
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Stored with commit, so the value is on disk before the result reaches the reader.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(Preferences.TEXT_SIZE_KEY, "60").commit();
		// Handing back RESULT_OK for the settings intent is what makes the reader re-measure and
		// cut again.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent());
		awaitBackground(activity);
	}

	static MainActivity readCurled(String title) {
		// The curl preference must be set before opening, since the reader type is chosen when the
		// book is opened.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("KEY_FG_CURL", true).commit();
		MainActivity activity = read(title);
		PageFlipView flip = flipView(activity);
		// the GL thread does not run here: its calls are made as it would make them
		flip.onSurfaceChanged(null, 320, 380);
		draw(activity);
		return activity;
	}

	static PageFlipView flipView(MainActivity activity) {
		// The curl view is the first child of the flip container, looked up again each time
		// because it is replaced when the fragment is rebuilt.
		return (PageFlipView) ((ViewGroup) shown(activity).getView().findViewById(R.id.flippager)).getChildAt(0);
	}

	/** Draws frames as the GL thread would until the page rests. */
	static void draw(MainActivity activity) {
		// Ten frames with looper idles in between give the turning animation time to settle and
		// let its page change post back, then background loads finish.
		for (int i = 0; i < 10; i++) {
			flipView(activity).onDrawFrame(null);
			idle();
		}
		awaitBackground(activity);
	}

	/**
	 * Models one drag with the finger down at height 200, a move to the midpoint and to toX,
	 * frames drawn while held, then the finger lifted and frames drawn until the page rests.
	 */
	static void flip(MainActivity activity, float fromX, float toX) {
		PageFlipView flip = flipView(activity);
		flip.onFingerDown(fromX, 200);
		flip.onFingerMove((fromX + toX) / 2, 200);
		flip.onFingerMove(toX, 200);
		draw(activity);
		flip.onFingerUp(toX, 200);
		draw(activity);
	}

	@Test
	public void theCurlReaderTurnsPagesUnderTheFinger() {
		MainActivity activity = readCurled("Детство");
		ReadingCurlFragment reader = (ReadingCurlFragment) shown(activity);
		assertEquals("1/3", counter(activity));

		flip(activity, 300, 20);
		assertEquals("2/3", counter(activity));
		assertEquals(2, reader.getBookmark().getPage());
		// Two more forward flips from page 2 end on 3/3, so the flip past the last page is
		// refused.
		flip(activity, 300, 20);
		flip(activity, 300, 20);
		assertEquals("3/3", counter(activity));
		flip(activity, 20, 300);
		assertEquals("2/3", counter(activity));

		// a tap on the right half turns forward, on the left half back
		flipView(activity).onFingerDown(300, 200);
		flipView(activity).onFingerUp(300, 200);
		draw(activity);
		assertEquals("3/3", counter(activity));
		// The volume key also turns back in the curl reader, but the page only changes after
		// frames are drawn.
		key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		draw(activity);
		assertEquals("2/3", counter(activity));
	}

	@Test
	public void aBlockedFlipInTheCurlReaderLoadsTheNextRemotePageOnce() {
		MainActivity activity = readCurled("Человек-невидимка");
		assertEquals("1/3", counter(activity));
		flip(activity, 300, 20);
		assertEquals("2/3", counter(activity));
		assertTrue(((ReadingCurlFragment) shown(activity)).getQuote().startsWith("Хозяйка гостиницы"));
		// Extra frames after the flip must not trigger a second remote load, and the counter stays
		// at 2/3.
		draw(activity);
		assertEquals("2/3", counter(activity));

		flip(activity, 20, 300);
		assertEquals("1/3", counter(activity));

		largeText(activity);
		draw(activity);
		// The same past-the-end case as in the paged reader: "4" at text size 60 lands on remote
		// page 3.
		goToPage(activity, "4");
		draw(activity);
		assertEquals("3/3", counter(activity));
		assertTrue(((ReadingCurlFragment) shown(activity)).getQuote().startsWith("Постоялец"));
	}

	@Test
	public void leftWhileItsPagesAreCountedAReaderDropsThem() {
		// Runs once with the paged reader and once with the curl reader, switching the preference
		// before each open.
		for (boolean curl : new boolean[]{false, true}) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("KEY_FG_CURL", curl).commit();
			MainActivity activity = read("Детство");
			choose(activity, R.id.save_book);
			activity.onBackPressed();
			answer(activity.getString(R.string.add_to_bookmarks_question), AlertDialog.BUTTON_NEGATIVE);
			awaitBackground(activity);
			// With its cut indexes removed, the saved book must be counted again, which brings up
			// the progress dialog.
			Tools.removeAllCutIndexes(activity);
			CountDownLatch held = TestApp.hold(activity);
			shown(activity).getView().findViewById(R.id.read).performClick();
			idle();
			// The progress dialog is cancelled while the latch from TestApp.hold is still up, that
			// is, before counting can finish.
			ShadowDialog.getLatestDialog().cancel();
			idle();
			// The bookmark question may or may not appear after the cancel, so it is answered no
			// only when it is showing.
			if (ShadowAlertDialog.getLatestAlertDialog().isShowing())
				answer(activity.getString(R.string.add_to_bookmarks_question), AlertDialog.BUTTON_NEGATIVE);
			held.countDown();
			awaitBackground(activity);
			// After the held work is released and finishes, neither reader may have come up.
			assertFalse(shown(activity) instanceof ReadingFragment || shown(activity) instanceof ReadingCurlFragment);
		}
	}

	@Test
	public void theReadingMenuGoesToPagesKeepsThePlaceAndShowsNotes() {
		MainActivity activity = read("Детство");
		ReadingFragment reader = reader(activity);
		// Inside a reader the menu shows its reading section, which stays hidden elsewhere.
		assertEquals(View.VISIBLE, menu(activity).findViewById(R.id.reading_menu).getVisibility());

		goToPage(activity, "2");
		assertEquals("2/3", counter(activity));
		// one past the end, a number far past it and text that is no number all go to the last page
		for (String typed : new String[]{"4", "999", "abc"}) {
			goToPage(activity, "1");
			goToPage(activity, typed);
			// Each out-of-range or non-numeric entry lands on zero-based page 2, the last of
			// three, and a quotation is still taken.
			assertEquals(2, reader.getPage());
			assertNotNull(reader.getQuote());
		}

		choose(activity, R.id.add_bookmark);
		// The bookmark is stored one-based, so the last of three pages is saved as 3.
		assertEquals(3, Tools.getBookmark(activity, 101L).getPage());
		choose(activity, R.id.add_to_favorites);
		assertTrue(Tools.isFavorite(activity, reader.getBook()));

		choose(activity, R.id.btn_notes);
		AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
		TestApp.waitFor(() -> shadowOf(notes).getMessage().toString().startsWith("\t1.\tХлопушка"));
		notes.dismiss();

		choose(activity, R.id.show_copyright_view);
		// The complaint link is the site host with the book id 101 as a query parameter.
		assertEquals(util.love_host + "/complaint.php?bookid=101", shadowOf(activity).getNextStartedActivity().getDataString());

		key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		// Pausing and resuming after turning back stores the page in view, one-based 2, as the
		// bookmark.
		TestApp.controller.pause().resume();
		assertEquals(2, Tools.getBookmark(activity, 101L).getPage());

		key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		// "0" on the first page keeps it
		goToPage(activity, "0");
		assertTrue(reader.getQuote().startsWith("Утро началось"));
		choose(activity, R.id.go_to_main_page);
		// Leaving through the main-page item asks about the bookmark; yes stores the current first
		// page and shows the start screen.
		answer(activity.getString(R.string.add_to_bookmarks_question), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, Tools.getBookmark(activity, 101L).getPage());
		assertTrue(shown(activity) instanceof com.stack.booklib2.fragments.StartFragment);
	}

	@Test
	public void aBookWithoutNotesSaysSoAndTheCurlReaderGoesToItsLastPage() {
		MainActivity activity = readCurled("Аэлита");
		choose(activity, R.id.btn_notes);
		// The notes lookup runs in the background, so the test polls for the toast that says the
		// server has none.
		TestApp.waitFor(() -> "Примечаний не найдено на сервере".equals(ShadowToast.getTextOfLatestToast()));

		activity = readCurled("Детство");
		// In the curl reader "4" also clamps to the last page and "0" to the first, and a bookmark
		// added there stores page 1.
		goToPage(activity, "4");
		draw(activity);
		assertEquals("3/3", counter(activity));
		assertNotNull(((ReadingCurlFragment) shown(activity)).getQuote());
		goToPage(activity, "0");
		draw(activity);
		assertEquals("1/3", counter(activity));
		choose(activity, R.id.add_bookmark);
		assertEquals(1, Tools.getBookmark(activity, 101L).getPage());
	}

	@Test
	public void theCurlReaderDrawsInTheTextColourOfTheChosenBackground() {
		MainActivity activity = readCurled("Детство");
		choose(activity, R.id.change_style);
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("scheme_id", Style.BackgroundStyle.Dark.ordinal()).commit();
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent());
		draw(activity);
		// the page render draws with the measuring view's paint
		TextView measured = shown(activity).getView().findViewById(R.id.book_text);
		assertEquals(android.graphics.Color.parseColor(Style.BackgroundStyle.Dark.getTextColor()), measured.getPaint().getColor());
	}

	@Test
	public void backFromTheSettingsTheReaderTakesTheNewSizeBackgroundAndFont() {
		MainActivity activity = read("Детство");
		choose(activity, R.id.change_style);
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The menu item starts the Preferences activity for a result.
		assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());

		// as the settings screen stores them
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(Preferences.TEXT_SIZE_KEY, "24")
				.putInt("scheme_id", Style.BackgroundStyle.Dark.ordinal()).putString(Preferences.FONT_TYPE, "3").commit();
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent());
		awaitBackground(activity);

		TextView measured = shown(activity).getView().findViewById(R.id.book_text);
		// The size is stored in sp, so the measuring view gets 24 times the display's
		// scaledDensity in pixels.
		assertEquals(24 * activity.getResources().getDisplayMetrics().scaledDensity, measured.getTextSize(), 0.01);
		// The Dark background scheme shows the bg_2 drawable behind the text.
		assertEquals(R.drawable.bg_2, shadowOf(((ImageView) shown(activity).getView().findViewById(R.id.reading_bg)).getDrawable()).getCreatedFromResId());
		// With larger text the same book needs more than the three pages it had at the default
		// size, yet the first page still begins the text.
		assertTrue(Integer.parseInt(text(shown(activity).getView(), R.id.total_pages)) > 3);
		assertTrue(reader(activity).getQuote().startsWith("Утро началось"));
	}

	@Test
	public void theCutIndexesAreKeptPerTextSizeAsTheReadersUseIt() {
		Book book = new Book();
		book.setId(101L);
		android.content.Context context = RuntimeEnvironment.getApplication();
		// Stored while no text size is set, for a 300 by 400 area.
		Tools.saveCutIndexes(context, book, java.util.Arrays.asList(10L, 20L), 300, 400);
		// unset, the readers use 16
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Preferences.TEXT_SIZE_KEY, "14").commit();
		// A lookup at size 14 misses and at 16 finds both indexes, so the stored entry is tied to
		// the text size as well as the area.
		assertNull(Tools.getCutIndexes(context, book, 300, 400));
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Preferences.TEXT_SIZE_KEY, "16").commit();
		assertEquals(2, Tools.getCutIndexes(context, book, 300, 400).size());
	}
}
