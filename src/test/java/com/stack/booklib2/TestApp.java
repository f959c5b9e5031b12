package com.stack.booklib2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import libraryserver.LibraryServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a user would, against the stand-in library server.
 */
final class TestApp {
	private static LibraryServer server;
	/** The last activity launched. */
	static ActivityController<MainActivity> controller;

	/**
	 * A new stand-in server, so that no test sees another's likes or backups.
	 */
	static String freshServer() {
		try {
			if (server != null)
				server.stop();
			server = new LibraryServer(0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return server.url();
	}

	/**
	 * Launches MainActivity with consent already given, lets the start's server check fail
	 * against the real hosts and declines the offered switch, then points the app at the
	 * stand-in server.
	 */
	static MainActivity start() {
		return launch().get();
	}

	static ActivityController<MainActivity> launch() {
		ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.PERSONALIZED);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		awaitBackground(controller.get());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		if (ask != null && ask.isShowing())
			ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		pointAt(freshServer());
		return controller;
	}

	/**
	 * Finds the book by its title, as a user would, and opens its info.
	 */
	static MainActivity openBook(String title) {
		MainActivity activity = search(title);
		ListView list = shown(activity).getView().findViewById(R.id.list);
		list.performItemClick(null, 0, 0);
		awaitBackground(activity);
		return activity;
	}

	/**
	 * Searches for the title, as a user would, and shows the books found.
	 */
	static MainActivity search(String title) {
		MainActivity activity = start();
		click(activity, R.id.btn_search);
		((EditText) activity.findViewById(R.id.request)).setText(title);
		click(activity, R.id.btn_key_search);
		awaitBackground(activity);
		return activity;
	}

	static void pointAt(String url) {
		util.ereading_host = url;
		util.love_host = url;
		Book.INFO_BASE_URL = url + "/book.php?book=";
		Author.BASE_URL = url + "/bookbyauthor.php?author=";
		BookCategory.BASE_URL = url + "/category.php?cat=";
	}

	/**
	 * Waits for the tasks on the activity's pool, then runs what they posted to the main thread.
	 */
	static void awaitBackground(MainActivity activity) {
		do {
			awaitPool(activity);
			idle();
		} while (((ThreadPoolExecutor) activity.executorService).getTaskCount() > 0);
	}

	/**
	 * Waits for the tasks on the activity's pool, leaving what they post to the main thread queued.
	 */
	static void awaitPool(MainActivity activity) {
		ExecutorService pool = activity.executorService;
		activity.executorService = Executors.newFixedThreadPool(5);
		pool.shutdown();
		try {
			assertTrue(pool.awaitTermination(30, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Holds the activity's background work until the returned latch is counted down.
	 */
	static CountDownLatch hold(MainActivity activity) {
		CountDownLatch held = new CountDownLatch(1);
		ExecutorService pool = Executors.newSingleThreadExecutor();
		pool.execute(() -> {
			try {
				held.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		activity.executorService = pool;
		return held;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
	}

	/**
	 * Runs the main thread until the condition holds, for callbacks of other threads (Ion).
	 */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static Fragment shown(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_to_change);
	}

	static void click(MainActivity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
		idle();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * The first view under root showing exactly this text.
	 */
	static View withText(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
