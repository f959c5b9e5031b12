/*
 * Runs the app's single screen by swapping fragments into one container and using the fragment
 * back stack, whose entry names are State names, as the record of what is on top. The show methods
 * build a fragment and hand it to showView, which replaces the container and pushes the state
 * name, except for START, which empties the stack. Reading uses one of two fragment classes chosen
 * by a preference, so each reading action tests the class before casting. Result views read paging
 * data from the top of a stack of search tasks, and a five-thread pool runs those tasks and the
 * server check.
 */
package com.stack.booklib2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.stack.booklib2.SearchTask.SearchType;
import com.stack.booklib2.fragments.AlphabetResultsFragment;
import com.stack.booklib2.fragments.AuthorInfoFragment;
import com.stack.booklib2.fragments.BookInfoFragment;
import com.stack.booklib2.fragments.BookmarkFragment;
import com.stack.booklib2.fragments.BookshelfFragment;
import com.stack.booklib2.fragments.FavoritesFragment;
import com.stack.booklib2.fragments.GenresFragment;
import com.stack.booklib2.fragments.ReadingCurlFragment;
import com.stack.booklib2.fragments.ReadingFragment;
import com.stack.booklib2.fragments.RecentBooksFragment;
import com.stack.booklib2.fragments.SearchFragment;
import com.stack.booklib2.fragments.SimplifiedInfoFragment;
import com.stack.booklib2.fragments.StartFragment;
import com.stack.booklib2.fragments.TopBooksFragment;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.jsoup.Jsoup;

public class MainActivity extends FragmentActivity {

	/**
	 * Each constant's name is used both as the fragment tag and as the back stack entry name, so
	 * renaming a constant changes how the top screen is found.
	 */
	public enum State{
		START, SEARCH, GENRES_SEARCH, FAVORITES , BOOKMARKS , READING, SEARCH_RESULTS_CATEGORY, SEARCH_RESULTS_KEYWORD, SEARCH_AUTHOR, 
		SEARCH_RESULTS_ALPHABET, RATING_BOOKS, RAITING_AUTHORS, RECENT_BOOKS, BOOK_INFO, MY_BOOKSHELF;
		
		/**
		 * Linear match on the exact constant name; a name with no constant, including null, gives
		 * null, which getLastState passes on to its callers.
		 */
		public static State getStateByName(String stateName){
			for(State state : values()){
				if(state.name().equals(stateName))
					return state;
			}
			return null;
		}
	}	
	/**
	 * Message code for mHandler; the permission request code below has the same value, but the two
	 * are never compared with each other.
	 */
	private static final int HIDE_START_IMAGE = 1;
	private static final int REQUEST_WRITE_DATA_PERMISSION = 1;
	private FragmentTransaction fragTrans;
	private EventHandler eventHandler = new EventHandler();
	private OptionsMenu options;
	private ImageButton btnSettings;
	private SearchFragment searchFragment = new SearchFragment();
	/**
	 * The top entry is the search whose results are on screen; its page count, current page, title
	 * and letters feed the result fragments.
	 */
	private Stack<SearchTask> searchStack = new Stack<SearchTask>();
	public boolean isUseNotMain = false;
	private ImageView startImage;
	public ExecutorService executorService;
	SharedPreferences mPreferences;
	/**
	 * Request code that onActivityResult matches to treat the result as a file picked on the
	 * device.
	 */
	private int PICK_FILE_CODE = 101;
	/**
	 * Created on the main thread, so both the delayed splash hide and the dialog posted from the
	 * server check on the pool run on the UI thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
    	public void handleMessage(Message message){
    		if(message.what == HIDE_START_IMAGE){
    			startImage.setVisibility(View.GONE);	    		
    		}
		}
	};
	
	@Override
	protected void attachBaseContext(Context base) {
		MyApplication.updateLocale(base);		
		super.attachBaseContext(base);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);	
		
		// Shared by the search tasks and the server check; shut down in onDestroy.
		executorService = Executors.newFixedThreadPool(5);
		googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());

		// The permission request below is asynchronous, so on a first launch the folder setup may
		// run before write access is granted and then take its fallback paths.
		initFolder();
		checkPermissions();

		user_id = util.getID(this);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Any exception from the consent request is printed so startup continues.
		try {
			checkGDPR();
		} catch (Exception e) {
			e.printStackTrace();
		}
		initAD();

		Tools.recountCutIndexes(this);
		setScreenPrefs();
		
		startImage = (ImageView) findViewById(R.id.start_image);
		btnSettings = (ImageButton) findViewById(R.id.btn_settings);
		btnSettings.setOnClickListener(eventHandler);
		
		// The splash image shows first and the handler hides it one second later through
		// HIDE_START_IMAGE.
		startImage.setVisibility(View.VISIBLE);
		showStartView();
		mHandler.sendEmptyMessageDelayed(HIDE_START_IMAGE, 1000);
		// A VIEW intent is only stored here and opened in onResume, so the host that checkServer
		// sets just below is in place when the book URL is built.
		handleIntent(getIntent());
		checkServer();
	}

	@Override
	protected void onStart(){
		super.onStart();
		try {
			MyApplication.isNeedRecreate(this);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Handles a stored VIEW intent once: the text after the last slash of its URI is the book
		// id, fetched as JSON without cache and shown as book info. For example a URI ending in
		// /123 requests json.php?book=123.
		if(mNewIntent!=null) {
			Uri uri = mNewIntent.getData();

			if(uri!=null) {
				String uri_path = uri.toString();
				String b_id = uri_path.substring(uri_path.lastIndexOf('/') + 1);
				String url = util.ereading_host + "/json.php?book=" + Uri.encode(b_id);
				Log.i("***OPEn BOOK", "URL:" + url);

				Ion.with(this).load(url).noCache().asString()
						.setCallback(new FutureCallback<String>() {
							@Override
							public void onCompleted(Exception e, String s) {
								if (e != null) {
									e.printStackTrace();
									return;
								}

								try {
									// A parse failure is printed and no screen is shown.
									Book b = Book.parseJson(s);
									showBookInfoView(b);

								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}
						});
			}
			// Cleared whether or not the intent had a URI, so a later resume does not open it
			// again.
			mNewIntent = null;
		}
	}
	
	@Override
	protected void onPause() {
		// Saves the reading position before pausing, so leaving the app while reading keeps a
		// bookmark.
		setAutoBookMark();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		executorService.shutdown();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// a file picked on the device is opened as a local book
		if(requestCode == PICK_FILE_CODE){
			try {
				// A cancelled or empty result leaves uri null and nothing is opened.
				Uri uri = null;
				if(resultCode == RESULT_OK && data != null)
					uri = data.getData();
				if(uri != null){
					String path = FilePath.getPath(this, uri);
					Log.i("***PICK FILE", "PATH:" + path);
					// A picked file becomes a book with id 0, fixed placeholder title and author,
					// and marked as not from the library; every picked file therefore looks up its
					// bookmark under the same id 0.
					Book book = new Book();
					book.setCurrentFilePath(path);
					book.setId(0L);
					book.setIsFromLib2(false);
					Author author = new Author();
					author.setName("Книга пользователя");
					book.setTitle("Файл с устройства");
					book.setAuthor(author);
					showReadingView(book, Tools.getBookmark(this, book.getId()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs after any activity result, not only file picking: if reading is on top the reading
		// fragment refreshes, and the screen settings are reapplied below.
		if(getLastState() == State.READING){
			Fragment f = getSupportFragmentManager().findFragmentByTag(State.READING.name());
			if(f instanceof ReadingFragment)
				((ReadingFragment) f).updateInterface();
			else
				((ReadingCurlFragment) f).updateInterface();
		}
		setScreenPrefs();
	}
	
	/**
	 * Stores the current reading position as a bookmark when reading is on top; any exception is
	 * printed and ignored.
	 */
	void setAutoBookMark(){
		try {
			if(getLastState() == State.READING){
				Bookmark b = null;
				Fragment f = getSupportFragmentManager().findFragmentByTag(
						State.READING.name());
				// The reading fragment is one of two classes; anything that is not a
				// ReadingFragment is cast to ReadingCurlFragment, here and in the other reading
				// actions.
				if (f instanceof ReadingFragment)
					b = ((ReadingFragment) f).getBookmark();
				else					
					b = ((ReadingCurlFragment) f).getBookmark();
				if (b != null)
					Tools.addToBookmarks(this, b);
			}				
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Maps the KEY_FG_ERIDING preference, default true, to 1 or 0; startDownloadBook uses 1 to
	 * switch to the txt2.php download link.
	 */
	int getSearchState(){
		boolean state = PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean(util.KEY_FG_ERIDING, true);
		if(state)
			return 1;
		return 0;
	}
	
	/**
	 * KEY_ASK holds 0 while the tip may still be shown and -1 once the user chose not to see it
	 * again.
	 */
	int getRateState() {
		return mPreferences.getInt("KEY_ASK", 0);
	}

	void setRateState(int value) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putInt("KEY_ASK", value);

		ed.commit();
	}
	
	/**
	 * Returns at once for a negative stored value; otherwise stores 0 and shows the tip, whose
	 * first button stores -1 so it never shows again.
	 */
	void showTips() {
		if (getRateState() < 0)
			return;
		setRateState(0);
		
		AlertDialog.Builder b=new AlertDialog.Builder(this);
		b.setMessage("Внимание!!!\nЕсли у Вас приложение выдает ошибку об интернет-соединении, то в настройках приложения обязательно поставьте галочку \"Использовать простой поиск\".");
		b.setPositiveButton("Больше не показывать", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setRateState(-1);
				dialog.dismiss();
			}
		});
		b.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		b.create().show();
	}
	
	/**
	 * The same SearchFragment instance is reused on every call, while the other show methods
	 * create a new fragment each time.
	 */
	public void showSearchView(){
		showView(searchFragment, State.SEARCH);
	}
	
	public void showStartView(){
		// START is the one state that showView does not push; it empties the back stack instead.
		showView(new StartFragment(), State.START);
	}
	
	public void showFavoritesView(){
		showView(new FavoritesFragment(), State.FAVORITES);
	}
	
	public void showBookmarksView(){		
		showView(new BookmarkFragment(), State.BOOKMARKS);		
	}

	public void showBookshelfView(){
		showView(new BookshelfFragment(), State.MY_BOOKSHELF);
	}
	
	public void showGenresSearchView(){
		showView(new GenresFragment(), State.GENRES_SEARCH);
	}	
	
	/**
	 * Keep-screen-on defaults to on; brightness follows the stored percent or the system value as
	 * described below.
	 */
	private void setScreenPrefs() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		if (preferences.getBoolean(Preferences.TURN_ON_SCREEN_KEY, true))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		
		Window window = getWindow();
		WindowManager.LayoutParams layout = window.getAttributes();

		// 100 is used when the system brightness cannot be read; stored values are percents and
		// are divided by 100 below, so the system value (0 to 255) is turned into a percent.
		float curBrightnessValue = 100f;
		try {
			curBrightnessValue = Settings.System.getInt(
					getContentResolver(),
					android.provider.Settings.System.SCREEN_BRIGHTNESS) * 100f / 255;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
			
		//brightness
		if(preferences.getBoolean(Preferences.TURN_ON_BRIGHT_KEY, false))
			layout.screenBrightness = -1F;
		else{
			// For example a stored 40 gives 0.4. With no stored value the system setting is
			// used, so a system value of 255 gives 1.0.
			layout.screenBrightness = preferences.getInt("brightness", (int)curBrightnessValue)/100F;
		}
		// The attributes must be set back on the window for the brightness change to take effect;
		// a value of -1 above lets the window follow the system brightness.
		window.setAttributes(layout);
	}
	
	/**
	 * Reads the name of the newest back stack entry, which showView sets to a State name. Gives
	 * null when the stack is empty, as after showing START, or when the name matches no State.
	 */
	private State getLastState(){
		if(getSupportFragmentManager().getBackStackEntryCount() == 0)
			return null;		
		return State.getStateByName(getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName());
	}	
	
	/**
	 * True for the search screen and every result list state; BOOK_INFO, READING, the saved-book
	 * screens and null give false.
	 */
	private Boolean isSearchableState(State state){
		if(state != null && (state == State.SEARCH || state == State.GENRES_SEARCH ||
						state == State.SEARCH_RESULTS_CATEGORY || state == State.SEARCH_RESULTS_KEYWORD || 
						state == State.SEARCH_AUTHOR || state == State.SEARCH_RESULTS_ALPHABET || state == State.RATING_BOOKS || state == State.RAITING_AUTHORS))
			return true;
		return false;
	}
	
	private Boolean lastFragmentIsSearchable(){
		return isSearchableState(getLastState());
	}
	
	/**
	 * Replaces the container's fragment, tagged with the state name. Every state but START is
	 * pushed under that name so getLastState sees it; START pops all entries instead. Committing
	 * with state loss allowed avoids an exception after the state is saved, and running pending
	 * transactions at once lets findFragmentByTag and getLastState see the new fragment as soon as
	 * this returns.
	 */
	public void showView(Fragment f, State viewName){
		
		if(lastFragmentIsSearchable())
			isSearchableState(viewName);
		
		fragTrans = getSupportFragmentManager().beginTransaction();
		
		fragTrans.replace(R.id.fragment_to_change, f, viewName.name());
		
		if(viewName != State.START)
			fragTrans.addToBackStack(viewName.name());
		else{
			// A null name with the inclusive flag pops every entry, so back from the start screen
			// reaches the activity's default back handling.
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		fragTrans.commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();

		btnSettings.setBackgroundResource(R.drawable.btn_bg);

	}
	
	/**
	 * Precondition: a reading fragment must exist, since the lookup result is cast without
	 * checking the top state.
	 */
	public void addCurrentToFavorites(){
		Fragment f = getSupportFragmentManager().findFragmentByTag(State.READING.name());
		
		if(f instanceof ReadingFragment)
			Tools.addToFavorites(this, ((ReadingFragment) f).getBook());
		else
			Tools.addToFavorites(this, ((ReadingCurlFragment) f).getBook());
	}
	
	/**
	 * Same precondition as addCurrentToFavorites: the reading fragment must exist.
	 */
	public void addBookmark(){
		Bookmark b = null;
		
		Fragment f = getSupportFragmentManager().findFragmentByTag(State.READING.name());
		
		if(f instanceof ReadingFragment)
			b = ((ReadingFragment) f).getBookmark();
		else
			b = ((ReadingCurlFragment) f).getBookmark();
		
		if(b != null)
			Tools.addToBookmarks(this, b);
	}
	
	/**
	 * Acts only while reading is on top; the reading fragment saves its own book.
	 */
	public void startDownloadTask(){
		if(getLastState() == State.READING){
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(State.READING.name());
			if(fragment instanceof ReadingFragment)
				((ReadingFragment) fragment).saveCurrentBook();
			else
				((ReadingCurlFragment) fragment).saveCurrentBook();
		}
	}
	
	/**
	 * Downloads the book's text to its TXT path behind a spinner dialog the user can cancel.
	 * Returns without downloading when getIsFromLib2 is true or the target file already exists, so
	 * a finished download is not fetched again.
	 */
	public void startDownloadBook(final BookInfoFragment fragment, final Book book) {
		Log.i("***DONWLOAD", "BOOK:"+book.getId());
		final MainActivity act = this;
		
		if(book.getIsFromLib2())
			return;

		// Creates the download folder if missing; mkdir creates only the last level of the path.
		final File folder = new File(Book.DOWNLOAD_PATH);
		if (!folder.isDirectory()) 
			folder.mkdir();
		
		String source_path = book.getBookTXTPath();
		File f=new File(source_path);
		if(f.exists())
			return;

		String source_http = book.getDownloadLink(false);
		// When getSearchState gives 1, the book's own link is replaced by the server's txt2.php
		// endpoint for this book id.
		if(getSearchState()==1) {
			source_http = util.ereading_host + "/txt2.php?book=" + book.getId();
		}

		Log.i("***DONWLOAD", "HTTP:"+source_http + " FILE:" +source_path);
		
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.str_loading));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setCancelable(false);
		
		// Ion writes the response straight into the target file and drives the progress dialog
		// while it runs.
		final Future<File> task = Ion.with(this).load(source_http).progressDialog(progress).write(new File(source_path));
		task.setCallback(new FutureCallback<File>() {
			
			@Override
			public void onCompleted(Exception e, File result) {
				// Success records the book as downloaded; either way the fragment refreshes its
				// book state and the dialog closes, with any exception there printed.
				if(e == null){
					Toast.makeText(act, R.string.notification_download_finished, Toast.LENGTH_LONG).show();
					Tools.addToDownloads(act, book);	
				} else{
					Toast.makeText(act, R.string.download_stopped_with, Toast.LENGTH_LONG).show();
				}
				
				try {
					fragment.setBookState();	
					progress.dismiss();
				} catch (Exception e2) {					
					e2.printStackTrace();
				}
			}
		});
		
		// Cancel closes the dialog and cancels the transfer unless it has already finished.
		progress.setButton(ProgressDialog.BUTTON_NEGATIVE,
				getString(R.string.str_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (task != null) {
							if (task.isDone())
								return;
							task.cancel();
						}
					}
				});
		progress.show();	
	}	

	public void showBookInfoView(Book book){
		BookInfoFragment fragment = new BookInfoFragment();
		fragment.setInfo(book);		
		showView(fragment, State.BOOK_INFO);
	}
	
	
	/**
	 * Only while reading: takes the book from whichever reading fragment is shown and opens its
	 * complaint page.
	 */
	public void showCopyrightView() {
		if (getLastState() != State.READING)
			return;
		Book book;
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				State.READING.name());

		if (fragment instanceof ReadingFragment)
			book = ((ReadingFragment) fragment).getBook();
		else
			book = ((ReadingCurlFragment) fragment).getBook();
		showCopyrightView(book);
	}
	
	/**
	 * Opens the complaint page in a browser with the book id and, when present, its qid.
	 */
	public void showCopyrightView(Book book){
		String url=util.love_host+"/complaint.php?bookid=" + book.getId();
		if(book.getQid()!=null)
			url+="&qid="+book.getQid();
		
		Intent browserActivityIntent=new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
		startActivity(browserActivityIntent);
	}
	
	/**
	 * Does nothing when the search stack is empty, since the result fragments read paging data
	 * from its top. Author results go to the author view with no ad; every other type may first
	 * show an ad. Book rating and recent books use their own fragments, both shown under
	 * RATING_BOOKS, and alphabet results go to showAlphabetView.
	 */
	@SuppressWarnings("unchecked")
	public void showSearchResultsView(ArrayList<Object> info, SearchType type){
		if(searchStack == null || searchStack.isEmpty())
			return;		
		if(SearchType.AUTHOR_SEARCH == type){
			showAuthorInfoView(info);
			return;
		}
		
		showAD();		
		
		try {
			if(SearchType.BOOKS_RAITING == type){
				TopBooksFragment f = new TopBooksFragment();
				f.setInfo(info);
				showView(f, State.RATING_BOOKS);
				return;
			}			
			if(SearchType.RECENT_BOOKS == type){
				RecentBooksFragment f = new RecentBooksFragment();
				f.setInfo(info);
				showView(f, State.RATING_BOOKS);
				return;
			}	
			
			if(SearchType.ALPHABET_SEARCH == type)
				showAlphabetView(info);
			
			SimplifiedInfoFragment result = new SimplifiedInfoFragment();
			// Page count, current page and title come from the search task on top of the stack.
			result.setInfo(info, this.searchStack.peek().getPagesNum(), this.searchStack.peek().getCurrentPage(), this.searchStack.peek().getTitle());
			
			if(SearchType.AUTHORS_RAITING == type){
				showView(result, State.RAITING_AUTHORS);
			}
			
			if(SearchType.BOOK_KEYWORD == type){
				showView(result, State.SEARCH_RESULTS_KEYWORD);
			}
			
			if(SearchType.CATEGORY_SEARCH == type){
				showView(result, State.SEARCH_RESULTS_CATEGORY);
			}
			
			if(SearchType.BOOKS_RAITING == type){
				showView(result, State.RATING_BOOKS);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Precondition: a non-empty search stack, since peek throws EmptyStackException otherwise.
	 */
	@SuppressWarnings("unchecked")
	public void showAlphabetView(ArrayList<Object> info){
		AlphabetResultsFragment f = new AlphabetResultsFragment();
		f.setInfo(info, this.searchStack.peek().getLetters(), this.searchStack.peek().getPagesNum(), this.searchStack.peek().getCurrentPage(), this.searchStack.peek().getTitle());
		showView(f, State.SEARCH_RESULTS_ALPHABET);
	}
	
	/**
	 * Precondition: a non-empty search stack, whose top task supplies the title.
	 */
	@SuppressWarnings("unchecked")
	public void showAuthorInfoView(ArrayList<Object> info){
		AuthorInfoFragment f = new AuthorInfoFragment();
		f.setInfo(info, this.searchStack.peek().getTitle());
		showView(f, State.SEARCH_AUTHOR);
	}
	
	/**
	 * The KEY_FG_CURL preference, default false, picks the page-curl fragment or the plain one.
	 * Both receive the book, and the bookmark if there is one, as JSON strings in their arguments;
	 * on a JSONException the fragment is still shown, possibly without arguments. An ad may
	 * follow.
	 */
	@SuppressWarnings("unchecked")
	public void showReadingView(Book book, Bookmark bookmark){
		boolean is_curl=mPreferences.getBoolean("KEY_FG_CURL", false);

		if(is_curl){
			ReadingCurlFragment readingFragment = new ReadingCurlFragment();

			try {
				Bundle args = new Bundle();
				args.putString("book", book.getJsonString());
				if (bookmark != null)
					args.putString("bookmark", bookmark.getJsonString());
				readingFragment.setArguments(args);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			showView(readingFragment, State.READING);

		}else{
			ReadingFragment readingFragment = new ReadingFragment();

			try {
				Bundle args = new Bundle();
				args.putString("book", book.getJsonString());
				if (bookmark != null)
					args.putString("bookmark", bookmark.getJsonString());
				readingFragment.setArguments(args);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			showView(readingFragment, State.READING);
		}
		showAD();
	}

	
	/**
	 * Offers to save the reading position first, then finishes the activity.
	 */
	public void exit() {
		showBookmarkAlert(new BookmarkListener() {
			
			@Override
			public void onExit() {
				finish();			
			}
		});						
	}	

	/**
	 * Same bookmark prompt, then the start view, which empties the back stack.
	 */
	public void goToMainPage() {
		showBookmarkAlert(new BookmarkListener() {

			@Override
			public void onExit() {
				showStartView();
			}
		});
	}

	public void goToPage() {
		if(getLastState() == State.READING){
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(State.READING.name());
			if(fragment instanceof ReadingFragment)
				((ReadingFragment) fragment).goToPage();
			else
				((ReadingCurlFragment) fragment).goToPage();
		}
	}
	
	/**
	 * Only VIEW intents are kept; onResume consumes and clears them.
	 */
	private void handleIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
        	mNewIntent=intent;
        }
    }
	
	private Intent mNewIntent = null;
	
    /**
     * An intent arriving while the activity exists is stored the same way, and the onResume that
     * follows opens it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    } 
	
	/**
	 * An open options menu is closed first; otherwise the bookmark prompt runs and its callback
	 * performs the default back handling, popping the back stack or finishing.
	 */
	@Override
    public void onBackPressed() {
		if(options != null && options.isShowing()){
			options.dismiss();
			return;
		}
				
		showBookmarkAlert(new BookmarkListener() {
			
			@Override
			public void onExit() {
				MainActivity.super.onBackPressed();				
			}
		});		
	}
	
	
	/**
	 * Run after the bookmark prompt, whichever button is pressed, or straight away when no prompt
	 * is needed.
	 */
	public interface BookmarkListener{
		public void onExit();
	}
	
	public int getFragmentHeight(){
		return findViewById(R.id.fragment_to_change).getHeight();
	}
	
	/**
	 * When reading is on top and the current position is not yet bookmarked for the book, asks
	 * whether to save it and calls the listener after either button; dismissing the dialog without
	 * a button calls nothing. In every other case the listener runs at once.
	 */
	private void showBookmarkAlert(final BookmarkListener listener){
		if(getLastState() == State.READING){
			Bookmark b = null;			
			Book book;
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(State.READING.name());
			
			
			if(fragment instanceof ReadingFragment){
				b = ((ReadingFragment) fragment).getBookmark();
				book = ((ReadingFragment) fragment).getBook();
			}
			else{
				b = ((ReadingCurlFragment) fragment).getBookmark();
				book = ((ReadingCurlFragment) fragment).getBook();
			}
			
			if(b != null && !Tools.bookmarkExist(this, book.getId(), b)){
					final Bookmark finalBookmark = b;
			    	new AlertDialog.Builder(this)
			    	.setMessage(R.string.add_to_bookmarks_question)
			
			    	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                Tools.addToBookmarks(MainActivity.this, finalBookmark);
			                listener.onExit();
			            }
			    	})
			    	.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	listener.onExit();
			            }
			        })			
			        .create()
			        .show();
			    	
			    	return;
			}
			fragment.onDestroy();
		}			
		listener.onExit();
	}
	
	/**
	 * The new task goes on the search stack so the result views can read its paging data.
	 */
	public void startSearchTask(SearchType type, String link, String searchText) {
		SearchTask task = new SearchTask(this, type, link, searchText);
		searchStack.push(task);
		task.execute(executorService);
		searchStack.push(task);
	}
	
	/**
	 * Repeats the top search for another page: copies its type, link and request text, pops it and
	 * pushes a new task set to pageNumber, so paging does not grow the stack. Does nothing on an
	 * empty stack.
	 */
	@SuppressWarnings("unchecked")	
	public void startNextSearchTask(Integer pageNumber) {
		if(searchStack.isEmpty())
			return;
		SearchType type = searchStack.peek().getSearchType();
		String link = searchStack.peek().getLink();
		String searchText = searchStack.peek().getRequest();
		searchStack.pop();
		
		SearchTask task = new SearchTask(this, type, link, searchText);
		task.setCurrentPage(pageNumber);
		task.execute(executorService);
		searchStack.push(task);
	}

	// начало GDPR

	private URL getAppsPrivacyPolicy() {
		// Stays null if the host string does not form a valid URL, and the consent form builder
		// then gets null.
		URL url=null;
		try {
			url = new URL(util.ereading_host + "/privacy.html");

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}

	GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

	/**
	 * Filled from util.getID in onCreate.
	 */
	public String user_id="";

	/**
	 * Requests the consent status; ConsentInfoUpdateHandler shows the form only when the status is
	 * UNKNOWN.
	 */
	void checkGDPR() {
		ConsentInformation.getInstance(this).requestConsentInfoUpdate(new String[]{"YOUR_PUBLISHER_ID"}, new ConsentInfoUpdateHandler(this));
	}

	/**
	 * The form is stored in the field before loading because ConsentFormHandler shows it through
	 * that field once loading completes.
	 */
	final void displayConsentForm(){
		form = new ConsentForm.Builder(this, getAppsPrivacyPolicy()).withListener(new ConsentFormHandler(this)).build();
		form.load();
	}

	// конец GDPR

	void initAD() {
		// Only resets the loaded flag.
		loadYandexAD();
	}

	/**
	 * KEY_AD_TIME holds the earliest time the next ad may show, default 0, so the first call
	 * passes. When now is past it, the time moves 8 minutes ahead (1000*60*8 = 480000 ms) and
	 * displayInterstitial runs; otherwise nothing happens.
	 */
	public void showAD() {
		try {
			long currentTime = System.currentTimeMillis();
			long adTime=currentTime-mPreferences.getLong(util.KEY_AD_TIME, 0);
			Log.i("AD","***AD time:"+adTime);
			if(adTime>0) {
				Log.i("AD", "***SHOW AD");
				SharedPreferences.Editor ed = mPreferences.edit();
				ed.putLong(util.KEY_AD_TIME, currentTime + (1000 * 60 * 8));
				ed.commit();

				displayInterstitial();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	String yandex_id="YANDEX_AD_UNIT_ID";

	boolean yandex_loaded=false;

	/**
	 * If the flag is set it is cleared and nothing else happens. Otherwise resetADLimit sets the
	 * ad time 15 seconds from now, so when called from showAD the 8-minute delay just stored is
	 * replaced by 15 seconds.
	 */
	void displayInterstitial() {

		if(yandex_loaded){
			yandex_loaded=false;
			return;
		}

		resetADLimit();
		loadYandexAD();
	}

	/**
	 * From Android 10 (Q) the download path is simply moved to the app cache folder. Below that it
	 * keeps the preset path if it is a folder or can be created, else tries the app's external
	 * files folder, then the cache folder. Each fallback rewrites the static Book.DOWNLOAD_PATH
	 * that downloads use.
	 */
	void initFolder() {
		try {
			Log.i("***INI FOLDER", "START");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

				Book.DOWNLOAD_PATH=getCacheDir().getAbsolutePath()+ "/MyBookshelf/";
				return;
			}

			final File folder = new File(Book.DOWNLOAD_PATH);
			boolean success = true;
			if (!folder.isDirectory())
				success = folder.mkdir();

			if (!success){
				Log.i("***INI FOLDER", "ERROR1");
				Book.DOWNLOAD_PATH=getExternalFilesDir(null).getAbsolutePath()+ "/MyBookshelf/";

				final File folder2 = new File(Book.DOWNLOAD_PATH);
				// mkdir returns false for a folder that already exists, so an existing external
				// folder still leads on to the cache folder.
				success = folder2.mkdir();
			}

			if (!success){
				Log.i("***INI FOLDER", "ERROR2");
				Book.DOWNLOAD_PATH=getCacheDir().getAbsolutePath()+ "/MyBookshelf/";
				final File folder2 = new File(Book.DOWNLOAD_PATH);
				success = folder2.mkdir();
			}

			if(!success) {
				Log.i("***INI FOLDER", "ERROR END");
			}

		} catch (Exception e) {
			Log.i("***INI FOLDER", "ERROR CATCH");
			e.printStackTrace();
		}
	}

	/**
	 * Skipped from API 29 on, where initFolder uses the cache folder. Otherwise asks for write
	 * access, first showing an explanation when the system says one should be shown; the neutral
	 * button closes it without asking.
	 */
	protected void checkPermissions() {
		if(Build.VERSION.SDK_INT>=29)
			return;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				AlertDialog alertDialog = new AlertDialog.Builder(this)
						.setTitle("Предупреждение")
						.setMessage("Приложение использует разрешение записи и чтения файлов для того, чтобы кешировать данные на устройстве. Без данного разрешения вы не сможете пользоваться приложением.")
						.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_DATA_PERMISSION);
							}
						})
						.setNeutralButton("Отклонить", null)
						.create();
				alertDialog.show();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_DATA_PERMISSION);
			}
		}
	}

	/**
	 * Opens the options popup anchored to the settings button, telling it whether reading is on
	 * top; onBackPressed closes it first.
	 */
	private class EventHandler implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			if(v.equals(btnSettings)){
				
				options = new OptionsMenu(getLayoutInflater().inflate(R.layout.options_menu, null), MainActivity.this, getLastState() == State.READING);
				options.showAtLocation(btnSettings, Gravity.BOTTOM | Gravity.RIGHT, 0, -(btnSettings.getHeight()+2));
			}			
		}
	}

	void loadYandexAD() {
		yandex_loaded=false;
	}

	/**
	 * Set by displayConsentForm and shown by ConsentFormHandler once loaded.
	 */
	ConsentForm form;

	/**
	 * Reloads the preferences and sets the next ad time 15 seconds ahead (1000*15 ms).
	 */
	void resetADLimit() {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putLong(util.KEY_AD_TIME, System.currentTimeMillis()+(1000*15));
		ed.commit();
	}
	// конец Yandex AD


	// начало проверки сервера
	void checkServer() {
		// KEY_SET_PROXY, default false, picks the mirror or main pair of hosts. The shared static
		// hosts and the base URLs of Book, Author and BookCategory are rewritten here, so links
		// built after this follow the choice.
		if(mPreferences.getBoolean(util.KEY_SET_PROXY, false)) {
			util.ereading_domain = "library-mirror.example";
			util.ereading_host = "http://" + util.ereading_domain;
			Book.INFO_BASE_URL = util.ereading_host + "/book.php?book=";

			util.love_domain = "catalog-mirror.example";
			util.love_host = "https://" + util.love_domain;
		} else{
			util.ereading_domain = "library-main.example";
			util.ereading_host = "http://" + util.ereading_domain;
			Book.INFO_BASE_URL = util.ereading_host + "/book.php?book=";

			util.love_domain = "catalog-main.example";
			util.love_host = "https://" + util.love_domain;
		}
		Author.BASE_URL = util.ereading_host + "/bookbyauthor.php?author=";
		BookCategory.BASE_URL = util.ereading_host + "/category.php?cat=";

		// Runs on the pool: a GET of check.php with a 5-second timeout.
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				// Stays empty when the request fails, so the marker test below treats a network
				// error like a wrong answer.
				String html="";

				try {
					html=Jsoup.connect(util.ereading_host+"/check.php").timeout(5*1000).get().toString();
					Log.i("*****CHECK SERVER", "RES:"+html);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Without the marker, a dialog is posted to the main thread whose yes button calls
				// MyApplication.setMainServer; errors while showing it are printed.
				if(!html.contains("OK2278")) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								new android.app.AlertDialog.Builder(MainActivity.this)
										.setMessage(getString(R.string.error_connection_ask_server))
										.setPositiveButton(R.string.backup_btn_yes,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int whichButton) {
														MyApplication.setMainServer(MainActivity.this);
													}
												})
										.setNegativeButton(R.string.backup_btn_cancel,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int whichButton) {
													}
												}).create().show();
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					});
				}

				Log.i("*****CHECK SERVER", "USE:"+util.ereading_domain+" => "+util.love_domain);

			}
		});
	}
	// конец проверки сервера


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// While reading is on top, volume up turns back a page and volume down turns forward on
		// key down. Both down and up events are consumed, so the volume does not change. Other
		// keys and states get the default handling.
		int action = event.getAction();
		int keyCode = event.getKeyCode();

		if (KeyEvent.KEYCODE_VOLUME_UP == keyCode && getLastState()==State.READING) {
			if (action == KeyEvent.ACTION_DOWN) {
				Fragment readingFragment = getSupportFragmentManager().findFragmentByTag(
						State.READING.name());
				if (readingFragment instanceof ReadingFragment) {
					((ReadingFragment)readingFragment).prevPage();
				}else{
					((ReadingCurlFragment)readingFragment).prevPage();
				}
			}
			return true;
		} else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode && getLastState()==State.READING) {
			if (action == KeyEvent.ACTION_DOWN) {
				Fragment readingFragment = getSupportFragmentManager().findFragmentByTag(
						State.READING.name());
				if (readingFragment instanceof ReadingFragment) {
					((ReadingFragment)readingFragment).nextPage();
				}else{
					((ReadingCurlFragment)readingFragment).nextPage();
				}
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
}
