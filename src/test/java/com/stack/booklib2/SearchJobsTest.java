/*
 * Runs the catalogue screens of MainActivity against the test library server under Robolectric.
 * Keyword search with its page footer, a search with no results, authors by letter narrowed by a
 * group spinner, a genre's books, top and recent books, top authors with the like button, and the
 * error from a stopped server are each covered. Row titles are read by asking the list adapter for
 * each row view, so rows not laid out on screen still count. Each action is followed by
 * awaitBackground or idle, so results from the server have reached the list before they are
 * asserted.
 */
package com.stack.booklib2;

import static com.stack.booklib2.TestApp.awaitBackground;
import static com.stack.booklib2.TestApp.click;
import static com.stack.booklib2.TestApp.idle;
import static com.stack.booklib2.TestApp.shown;
import static com.stack.booklib2.TestApp.text;
import static com.stack.booklib2.TestApp.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.stack.booklib2.fragments.AlphabetResultsFragment;
import com.stack.booklib2.fragments.AuthorInfoFragment;
import com.stack.booklib2.fragments.BookInfoFragment;
import com.stack.booklib2.fragments.GenresFragment;
import com.stack.booklib2.fragments.RecentBooksFragment;
import com.stack.booklib2.fragments.SimplifiedInfoFragment;
import com.stack.booklib2.fragments.TopBooksFragment;

import libraryserver.LibraryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

	/**
	 * Gets every row from the adapter with no view to reuse and reads its title view, so the
	 * list's scroll position and size do not matter.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(text(list.getAdapter().getView(i, null, list), R.id.title));
		return rows;
	}

	private static ListView list(MainActivity activity) {
		return (ListView) shown(activity).getView().findViewById(R.id.list);
	}

	private static MainActivity searchScreen() {
		MainActivity activity = TestApp.start();
		click(activity, R.id.btn_search);
		return activity;
	}

	@Test
	public void keywordSearchListsAPageAndTheFooterLoadsTheNext() throws Exception {
		MainActivity activity = searchScreen();
		((EditText) activity.findViewById(R.id.request)).setText("толстой");
		// Clicks the search button after typing; the results replace the search screen with a
		// simplified info list titled with the query.
		click(activity, R.id.btn_key_search);
		awaitBackground(activity);

		assertTrue(shown(activity) instanceof SimplifiedInfoFragment);
		assertEquals("Поиск: толстой", text(shown(activity).getView(), R.id.view_title));
		assertEquals(List.of("Толстой Лев. Детство", "Толстой Лев. Отрочество", "Толстой Лев. Хаджи-Мурат"), rows(list(activity)));
		LinearLayout footer = shown(activity).getView().findViewById(R.id.footer);
		// The footer holds one button per results page, with view ids 1 and 2, and the selected
		// one marks the current page.
		assertEquals(2, footer.getChildCount());
		assertTrue(footer.findViewById(1).isSelected());

		// Page 2 of this query holds a single book, and its button becomes the selected one.
		assertTrue(footer.findViewById(2).performClick());
		awaitBackground(activity);
		assertEquals(List.of("Толстой Алексей. Аэлита"), rows(list(activity)));
		assertTrue(((LinearLayout) shown(activity).getView().findViewById(R.id.footer)).findViewById(2).isSelected());
	}

	@Test
	public void aSearchThatFindsNothingSaysSo() throws Exception {
		MainActivity activity = searchScreen();
		EditText request = activity.findViewById(R.id.request);
		request.setText("нет такой книги");
		// The keyboard search action starts the same search as the button.
		request.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		awaitBackground(activity);

		assertEquals(activity.getString(R.string.no_search_results), TestApp.latestDialogMessage());
		// With nothing found the app shows a message and stays on the search screen.
		assertTrue(shown(activity) instanceof com.stack.booklib2.fragments.SearchFragment);
	}

	@Test
	public void aLetterListsItsAuthorsAndTheSpinnerNarrowsThemToAGroup() throws Exception {
		MainActivity activity = searchScreen();
		click(activity, R.id.search_by_alphabet);
		assertTrue(withText(shown(activity).getView(), "Т").performClick());
		awaitBackground(activity);

		assertTrue(shown(activity) instanceof AlphabetResultsFragment);
		Spinner spinner = shown(activity).getView().findViewById(R.id.spinner);
		List<String> groups = new ArrayList<>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			groups.add((String) spinner.getAdapter().getItem(i));
		// the whole letter, then each group of names sharing two first letters, the last one too
		assertEquals(List.of("Т", "То", "Ту"), groups);
		assertEquals(List.of("1. Толстой Алексей", "2. Толстой Лев", "3. Тургенев Иван"), rows(list(activity)));

		spinner.setSelection(2);
		idle();
		assertEquals(List.of("1. Тургенев Иван"), rows(list(activity)));

		activity.onBackPressed();
		idle();
		click(activity, R.id.search_by_alphabet);
		// A Latin letter lists only authors whose names start with it.
		assertTrue(withText(shown(activity).getView(), "C").performClick());
		awaitBackground(activity);
		assertEquals(List.of("1. Carroll Lewis", "2. Conan Doyle Arthur"), rows(list(activity)));
	}

	@Test
	public void aGenreListsItsBooksPageByPage() throws Exception {
		MainActivity activity = TestApp.start();
		click(activity, R.id.btn_genres);
		assertTrue(shown(activity) instanceof GenresFragment);
		ExpandableListView genres = (ExpandableListView) shown(activity).getView();
		ExpandableListAdapter adapter = genres.getExpandableListAdapter();
		// Searches every group for the child whose id is 3. The group is expanded first so the
		// child has a flat list position, then clicked with that id.
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (adapter.getChildId(g, c) == 3) {
					genres.expandGroup(g);
					int position = genres.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					genres.performItemClick(null, position, 3);
				}
		awaitBackground(activity);

		assertEquals("Русская проза", text(shown(activity).getView(), R.id.view_title));
		// The genre's first page has three books, and its second page, through the footer button
		// with id 2, has two.
		assertEquals(3, list(activity).getAdapter().getCount());
		((LinearLayout) shown(activity).getView().findViewById(R.id.footer)).findViewById(2).performClick();
		awaitBackground(activity);
		assertEquals(List.of("Тургенев Иван. Записки охотника", "Чехов Антон. Каштанка"), rows(list(activity)));
	}

	@Test
	public void topAndRecentBooksListTheirBooksAndATapOpensTheBook() throws Exception {
		MainActivity activity = TestApp.start();
		click(activity, R.id.btn_books_raiting);
		awaitBackground(activity);
		assertTrue(shown(activity) instanceof TopBooksFragment);
		ListView list = list(activity);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Собака Баскервилей", text(first, R.id.title));
		assertEquals("Conan Doyle Arthur", text(first, R.id.author));
		// The number view holds the one-based rank of the book in the top list.
		assertEquals("1", text(first, R.id.txtNum));

		// Tapping a top book opens its info screen without waiting on the network.
		list.performItemClick(first, 0, 0);
		idle();
		assertTrue(shown(activity) instanceof BookInfoFragment);

		// Back to the start screen directly, then on to the recent books.
		activity.showStartView();
		click(activity, R.id.btn_recent_books);
		awaitBackground(activity);
		assertTrue(shown(activity) instanceof RecentBooksFragment);
		assertEquals(activity.getString(R.string.recent_books), text(shown(activity).getView(), R.id.view_title));
		assertEquals("Машина времени", text(list(activity).getAdapter().getView(0, null, list(activity)), R.id.title));
	}

	@Test
	public void topAuthorsLeadToTheAuthorsPageWithItsGroupsAndLike() throws Exception {
		MainActivity activity = TestApp.start();
		click(activity, R.id.btn_authors_raiting);
		awaitBackground(activity);
		ListView authors = list(activity);
		assertEquals("1. Толстой Лев", rows(authors).get(0));

		authors.performItemClick(null, 0, 0);
		awaitBackground(activity);
		assertTrue(shown(activity) instanceof AuthorInfoFragment);
		View page = shown(activity).getView();
		assertEquals("Толстой Лев", text(page, R.id.view_title));
		ListView books = page.findViewById(R.id.list);
		// The author's list mixes series headers and book rows in series order, and the rows are
		// compared after trimming surrounding whitespace.
		assertEquals(List.of("Трилогия", "Детство", "Отрочество", "Вне серий", "Хаджи-Мурат"), trimmed(rows(books)));

		// The like count arrives in the background. Each tap on the like button toggles it between
		// 12 and 13, and the liked state shows the count in the colour 0xffaa1127.
		TestApp.waitFor(() -> text(page, R.id.txtLike).equals("12"));
		page.findViewById(R.id.btnLike).performClick();
		TestApp.waitFor(() -> text(page, R.id.txtLike).equals("13"));
		assertEquals(0xffaa1127, ((android.widget.TextView) page.findViewById(R.id.txtLike)).getCurrentTextColor());
		page.findViewById(R.id.btnLike).performClick();
		TestApp.waitFor(() -> text(page, R.id.txtLike).equals("12"));

		// a header row is no book; a book row opens the book
		books.performItemClick(null, 0, 0);
		idle();
		assertTrue(shown(activity) instanceof AuthorInfoFragment);
		books.performItemClick(null, 1, 1);
		idle();
		assertTrue(shown(activity) instanceof BookInfoFragment);
	}

	/**
	 * Trims each entry in place and returns the same list.
	 */
	private static List<String> trimmed(List<String> rows) {
		rows.replaceAll(String::trim);
		return rows;
	}

	@Test
	public void aStoppedServerGivesTheConnectionError() throws Exception {
		MainActivity activity = searchScreen();
		// A server started and stopped at once gives a URL that nothing answers. Pointing the app
		// there turns the search into a connection error shown in a dialog, and the search screen
		// stays.
		LibraryServer stopped = new LibraryServer(0);
		stopped.stop();
		TestApp.pointAt(stopped.url());
		((EditText) activity.findViewById(R.id.request)).setText("толстой");
		click(activity, R.id.btn_key_search);
		awaitBackground(activity);

		assertTrue(TestApp.latestDialogMessage().startsWith(activity.getString(R.string.error_connection)));
		assertTrue(shown(activity) instanceof com.stack.booklib2.fragments.SearchFragment);
	}
}
