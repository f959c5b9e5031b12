/*
 * Launches the app through TestApp.start and checks the start screen: the splash image and nine
 * menu buttons show at first, and advancing the main looper's clock by one second hides the
 * splash.
 */
package com.stack.booklib2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startScreenShowsItsButtonsAndHidesTheSplashAfterASecond() {
		MainActivity activity = TestApp.start();

		View splash = activity.findViewById(R.id.start_image);
		assertEquals(View.VISIBLE, splash.getVisibility());
		for (int id : new int[]{R.id.btn_search, R.id.bookmarks, R.id.favorites, R.id.btn_recent_books,
				R.id.btn_books_raiting, R.id.btn_authors_raiting, R.id.btn_my_bookshelf, R.id.btn_genres, R.id.btnHelp})
			assertTrue(activity.findViewById(id).isShown());

		// Runs the main-thread tasks due within the next second, so the test passes only if the
		// splash is hidden by a task due by then.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, splash.getVisibility());
	}
}
