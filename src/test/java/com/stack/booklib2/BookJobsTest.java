/*
 * Robolectric tests drive MainActivity end to end against a test library server, mostly through
 * TestApp helpers. They cover book info, searches by author and genre, books of the second
 * library, downloads, stored lists, share links, server fallback and opening a picked file. A test
 * acts through clicks, then waits for background work with awaitBackground, awaitPool or waitFor
 * before it checks the shown fragment, its views, toasts, dialogs or started intents.
 */
package com.stack.booklib2;

import static com.stack.booklib2.TestApp.awaitBackground;
import static com.stack.booklib2.TestApp.click;
import static com.stack.booklib2.TestApp.idle;
import static com.stack.booklib2.TestApp.openBook;
import static com.stack.booklib2.TestApp.shown;
import static com.stack.booklib2.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.stack.booklib2.fragments.AuthorInfoFragment;
import com.stack.booklib2.fragments.BookInfoFragment;
import com.stack.booklib2.fragments.ReadingFragment;
import com.stack.booklib2.fragments.SimplifiedInfoFragment;

import libraryserver.LibraryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BookJobsTest {

	/**
	 * The saved book text and the picked file's bytes are in this code page, so decoding with it
	 * gives the expected opening words.
	 */
	private static final Charset CP1251 = Charset.forName("windows-1251");

	/**
	 * Re-read on each call, because every navigation replaces the shown fragment.
	 */
	private static View page(MainActivity activity) {
		return shown(activity).getView();
	}

	@Test
	public void bookInfoShowsTheExtraInfoTheLikeTheStarTheShareAndTheComplaint() {
		MainActivity activity = openBook("Детство");
		View page = page(activity);
		assertTrue(shown(activity) instanceof BookInfoFragment);
		assertEquals("Русская проза, Классика", text(page, R.id.category));
		assertEquals("Толстой Лев", text(page, R.id.author_name));

		// The like count loads in the background, so waitFor polls until it reads 10; one click
		// must then raise it to 11.
		TestApp.waitFor(() -> text(page, R.id.txtLike).equals("10"));
		page.findViewById(R.id.btnLike).performClick();
		TestApp.waitFor(() -> text(page, R.id.txtLike).equals("11"));

		// A Book with only the id set is enough here for Tools.isFavorite to see the favourite
		// switch on and then off.
		Book book = new Book();
		book.setId(101L);
		page.findViewById(R.id.btn_favorite).performClick();
		assertTrue(Tools.isFavorite(activity, book));
		page.findViewById(R.id.btn_favorite).performClick();
		assertFalse(Tools.isFavorite(activity, book));

		page.findViewById(R.id.btn_share).performClick();
		// The share button starts a chooser; the actual share intent is carried in its
		// EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// Expected lines: title, author, the description cut to 200 characters ending in an
		// ellipsis, and the share link built from the current host and book id 101.
		String[] lines = text.split("\n");
		assertEquals("Детство", lines[0]);
		assertEquals("Толстой Лев", lines[1]);
		assertEquals(200, lines[2].length());
		assertTrue(lines[2].endsWith("..."));
		assertEquals(util.ereading_host + "/share/101", lines[3]);

		page.findViewById(R.id.copyright).performClick();
		assertEquals(util.love_host + "/complaint.php?bookid=101", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void bookInfoKeepsItsBookWhenTheExtraInfoFailsAndDropsOneThatComesAfterItIsLeft() {
		MainActivity activity = TestApp.search("Детство");
		String infoUrl = Book.INFO_BASE_URL;
		// Pointing the info URL at a missing path makes the extra-info request fail. The error
		// dialog appears, yet the page keeps its book, because the favourite click still stores
		// it.
		Book.INFO_BASE_URL = util.ereading_host + "/missing?book=";
		((ListView) page(activity).findViewById(R.id.list)).performItemClick(null, 0, 0);
		awaitBackground(activity);
		assertEquals(activity.getString(R.string.error_connection), TestApp.latestDialogMessage());
		page(activity).findViewById(R.id.btn_favorite).performClick();
		assertEquals(1, Tools.getFavorites(activity).size());

		// Restored before going back, so the second open succeeds. Leaving right after the pool
		// finishes checks that info arriving afterwards does not bring the info page back.
		Book.INFO_BASE_URL = infoUrl;
		activity.onBackPressed();
		idle();
		((ListView) page(activity).findViewById(R.id.list)).performItemClick(null, 0, 0);
		activity.getSupportFragmentManager().executePendingTransactions();
		TestApp.awaitPool(activity);
		activity.onBackPressed();
		awaitBackground(activity);
		assertFalse(shown(activity) instanceof BookInfoFragment);
	}

	@Test
	public void bookInfoSearchesByItsAuthorAndItsGenres() {
		MainActivity activity = openBook("Детство");
		page(activity).findViewById(R.id.search_by_genre).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// A book with two genres gets a chooser with one item per genre; picking item 1 searches
		// the second genre and titles the result with its name.
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		shadowOf(chooser).clickOnItem(1);
		awaitBackground(activity);
		assertTrue(shown(activity) instanceof SimplifiedInfoFragment);
		assertEquals("Классика", text(page(activity), R.id.view_title));

		activity.onBackPressed();
		awaitBackground(activity);
		page(activity).findViewById(R.id.search_by_author).performClick();
		awaitBackground(activity);
		assertTrue(shown(activity) instanceof AuthorInfoFragment);
		assertEquals("Толстой Лев", text(page(activity), R.id.view_title));

		// one genre is searched at once
		activity = openBook("Аэлита");
		page(activity).findViewById(R.id.search_by_genre).performClick();
		awaitBackground(activity);
		assertEquals("Фантастика", text(page(activity), R.id.view_title));

		// A book whose genre is undefined only gets the undefined_genre toast, with no search.
		activity = openBook("Alice");
		page(activity).findViewById(R.id.search_by_genre).performClick();
		assertEquals(activity.getString(R.string.undefined_genre), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBookOfTheSecondLibraryIsReadThereAndAClosedOneLeadsToItsShop() {
		MainActivity activity = openBook("Человек-невидимка");
		// Books of the second library hide the download button, and reading opens the reader with
		// a book flagged as coming from that library.
		assertEquals(View.GONE, page(activity).findViewById(R.id.download).getVisibility());
		page(activity).findViewById(R.id.read).performClick();
		awaitBackground(activity);
		assertTrue(shown(activity) instanceof ReadingFragment);
		assertTrue(((ReadingFragment) shown(activity)).getBook().getIsFromLib2());

		activity = openBook("Машина времени");
		assertEquals(View.GONE, page(activity).findViewById(R.id.download).getVisibility());
		// A closed book's read button shows the closed label and opens a view intent whose query
		// ends with the title.
		assertEquals("Закрыто правообладателями", text(page(activity), R.id.read));
		page(activity).findViewById(R.id.read).performClick();
		Intent shop = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertTrue(shop.getDataString().endsWith("q=Машина времени"));
	}

	@Test
	public void aDownloadSavesTheTextAndListsTheBookUntilItIsDeleted() throws Exception {
		MainActivity activity = openBook("Каштанка");
		Book book = new Book();
		book.setId(106L);
		book.setTitle("Каштанка");
		// A Book with only the id and title set gives the same path the download writes to.
		File file = new File(book.getBookTXTPath());
		View download = page(activity).findViewById(R.id.download);

		// The same button downloads and, once the download finishes, is relabelled to delete, so
		// the next click removes both the file and the bookshelf entry.
		download.performClick();
		TestApp.waitFor(() -> Tools.getDownloads(activity).size() == 1);
		assertTrue(new String(Files.readAllBytes(file.toPath()), CP1251).startsWith("Молодая рыжая собака"));
		assertEquals(activity.getString(R.string.notification_download_finished), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.delete_file), text(page(activity), R.id.download));

		download.performClick();
		assertFalse(file.exists());
		assertTrue(Tools.getDownloads(activity).isEmpty());
		assertEquals(activity.getString(R.string.download), text(page(activity), R.id.download));

		// without simple search the text comes from txt.php
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(util.KEY_FG_ERIDING, false).commit();
		download.performClick();
		TestApp.waitFor(() -> Tools.getDownloads(activity).size() == 1);
		assertTrue(file.exists());

		// This click deletes the file again, so the following download goes to a server that has
		// already stopped; it must end with the stopped toast and no listed download.
		download.performClick();
		LibraryServer stopped = new LibraryServer(0);
		stopped.stop();
		TestApp.pointAt(stopped.url());
		download.performClick();
		TestApp.waitFor(() -> activity.getString(R.string.download_stopped_with).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Tools.getDownloads(activity).isEmpty());
	}

	@Test
	public void theStoredListsShowWhatTheAppKeptAndATapOpensIt() {
		MainActivity activity = TestApp.start();
		// Each stored list starts empty, so its empty message is visible; showStartView returns to
		// the start view before the next button.
		for (int button : new int[]{R.id.favorites, R.id.btn_my_bookshelf, R.id.bookmarks}) {
			click(activity, button);
			assertEquals(View.VISIBLE, page(activity).findViewById(R.id.empty_message).getVisibility());
			activity.showStartView();
		}

		activity = openBook("Каштанка");
		page(activity).findViewById(R.id.btn_favorite).performClick();
		page(activity).findViewById(R.id.download).performClick();
		MainActivity app = activity;
		TestApp.waitFor(() -> Tools.getDownloads(app).size() == 1);
		Book book = (Book) Tools.getDownloads(activity).get(0);
		Tools.addToBookmarks(activity, new Bookmark(book, "Молодая рыжая собака", 1, 0L));

		// Favourites and the bookshelf both extend the TopBooks list, so the same title check and
		// the tap into book info hold for both.
		for (int button : new int[]{R.id.favorites, R.id.btn_my_bookshelf}) {
			activity.showStartView();
			click(activity, button);
			assertEquals(View.GONE, page(activity).findViewById(R.id.empty_message).getVisibility());
			ListView list = page(activity).findViewById(R.id.list);
			assertEquals("Каштанка", text(list.getAdapter().getView(0, null, list), R.id.title));
			list.performItemClick(null, 0, 0);
			awaitBackground(activity);
			assertTrue(shown(activity) instanceof BookInfoFragment);
		}

		activity.showStartView();
		click(activity, R.id.bookmarks);
		ListView list = page(activity).findViewById(R.id.list);
		assertEquals("Молодая рыжая собака", text(list.getAdapter().getView(0, null, list), R.id.quote));
		// The id 106 is passed, but BookmarkFragment looks up the row by position alone.
		list.performItemClick(null, 0, 106);
		awaitBackground(activity);
		assertTrue(shown(activity) instanceof ReadingFragment);
		// The reader opens at the bookmark, so its quote starts with the bookmark's text.
		assertTrue(((ReadingFragment) shown(activity)).getQuote().startsWith("Молодая рыжая собака"));
	}

	@Test
	public void aShareLinkOpensItsBookWhenTheActivityResumes() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://library-main.example/share/107"))).create();
		TestApp.pointAt(TestApp.freshServer());
		controller.start().postCreate(null).resume().visible();
		TestApp.waitFor(() -> shown(controller.get()) instanceof BookInfoFragment);
		awaitBackground(controller.get());
		assertEquals("Собака Баскервилей", text(page(controller.get()), R.id.title));
	}

	@Test
	public void aServerThatDoesNotAnswerOffersTheOtherOne() {
		// setup runs through resume with the default host, which gets no answer here, so the app
		// asks whether to switch to the other server.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		awaitBackground(activity);
		assertEquals("http://library-main.example", util.ereading_host);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.error_connection_ask_server), shadowOf(ask).getMessage().toString());

		// Accepting stores the proxy preference and moves the host and both BASE_URL statics to
		// the other server.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(util.KEY_SET_PROXY, false));
		assertEquals("http://library-mirror.example", util.ereading_host);
		assertEquals("http://library-mirror.example/bookbyauthor.php?author=", Author.BASE_URL);
		assertEquals("http://library-mirror.example/category.php?cat=", BookCategory.BASE_URL);
	}

	@Test
	public void aPickedFileOpensInTheReader() {
		MainActivity activity = TestApp.start();
		Uri uri = Uri.parse("content://com.example.files/document/story.txt");
		// The shadow resolver serves these bytes for the content Uri, so FilePath.getPath copies
		// them into the cache folder under the last path segment.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(uri, new ByteArrayInputStream("Жила-была книга.".getBytes(CP1251)));
		activity.findViewById(R.id.btnOpen).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		awaitBackground(activity);
		ReadingFragment reader = (ReadingFragment) shown(activity);
		// The reader's file is the cached copy, not the content Uri, and its text starts with the
		// registered bytes.
		assertEquals(new File(activity.getCacheDir(), "story.txt").getAbsolutePath(), reader.getBook().getCurrentFilePath());
		assertTrue(reader.getQuote().startsWith("Жила-была книга."));
	}
}
