/*
 * Shows a book as swipeable pages, splitting its text into screen-sized pages that fit the
 * measured size and paint of a hidden text view. After layout the text comes from one of three
 * places: a saved TXT file, a cache of JSON lines holding pages of a remotely paged book, or a
 * fresh download that GetTextTask writes first. GetTextTask, PaginationTask and PaginationTask2
 * each run their work on an ExecutorService and post the result back to the main thread through
 * mHandler, in the order onPreExecute, then doInBackground, then onPostExecute. Every pagination
 * result goes into mPagination and fillPages shows it. For books where getIsFromLib2 is true,
 * currentPageLib2 tracks the remote page and currentPage tracks the screen page inside it, so
 * swiping past either end loads the neighbouring remote page. onStart marks the first pagination
 * after the view is created, and only then does the stored bookmark decide where reading starts.
 */
package com.stack.booklib2.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stack.booklib2.Book;
import com.stack.booklib2.BookViewPager;
import com.stack.booklib2.Bookmark;
import com.stack.booklib2.MainActivity;
import com.stack.booklib2.Preferences;
import com.stack.booklib2.R;
import com.stack.booklib2.Style;
import com.stack.booklib2.Tools;
import com.stack.booklib2.exceptions.LitresException;
import com.stack.booklib2.pages.Pagination;
import com.stack.booklib2.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ReadingFragment extends Fragment {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_DATA_PERMISSION = 1;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous and next pages.
     */
    private BookViewPager mPager;

    /**
     * Replaced by a new adapter each time fillPages runs.
     */
    private ScreenSlidePagerAdapter mPagerAdapter;
    private Book book;
    private Bookmark bookmark;
    /**
     * Holds whichever GetTextTask, PaginationTask or PaginationTask2 was started last.
     */
    private Object currentTask;
    /**
     * Character offset where the current screen page starts, taken from the pagination cut
     * indexes. It is 0 for the first screen page and null until a bookmark or a page change sets
     * it.
     */
    private Long currentCutIndex;
    /**
     * currentPage is the zero-based pager item. currentPageLib2 is the zero-based remote page for
     * books from the remote source. The JSON cache and bookmarks store that page 1-based.
     */
    private int currentPage = 0, currentPageLib2 = 0;
    private ProgressBar progress;
    private TextView currentProgress, totalPages;
    /**
     * True for a fresh view and false after a restore from saved state or after the first
     * pagination finishes. It decides whether pagination starts from the stored bookmark or from
     * the current position.
     */
    private Boolean onStart;
    private Pagination mPagination;
    /**
     * Set only inside the layout listener of setupTextParams. Every pagination path reads it, so
     * pagination must never start before layout.
     */
    private TextParams textParams;
    private TextView textView;
    /**
     * Direction of the last swipe across a remote page boundary. PaginationTask2.onPostExecute
     * reads it and clears it to choose the landing screen page.
     */
    private Action currentAction;
    private ImageView bgImg;

    /**
     * Created in onCreate on the main thread, so posted runnables run on the main thread.
     */
    Handler mHandler;
    /**
     * Five-thread pool used for loading notes. The reading tasks use the executorService of
     * MainActivity instead.
     */
    ExecutorService executorService;
    /**
     * Notes text cache. An empty string means the notes have not been fetched yet.
     */
    String str_notes = "";

    /**
     * Installs a new adapter for the given pages and jumps to correspondingPage. The page counters
     * count remote pages for books from the remote source and screen pages otherwise. Example: 120
     * screen pages and correspondingPage 4 show "5" of "120".
     */
    private void fillPages(final List<CharSequence> pages, final int correspondingPage) {
        mPagerAdapter = new ScreenSlidePagerAdapter(pages);
        mPager.setAdapter(mPagerAdapter);
        mPagerAdapter.notifyDataSetChanged();
        // The jump is posted so it runs after the pager has taken the new adapter. Passing false
        // moves there without animating through the pages in between.
        mPager.post(new Runnable() {
            @Override
            public void run() {
                mPager.setCurrentItem(correspondingPage, false);
            }
        });
        // Set at once rather than waiting for onPageSelected, because the posted jump may not
        // select a new page.
        currentPage = correspondingPage;

        if (book.getIsFromLib2()) {
            progress.setMax(book.getPages());
            totalPages.setText("" + book.getPages());
            currentProgress.setText("" + (currentPageLib2 + 1));
            progress.setProgress(currentPageLib2 + 1);
            // Only books from the remote source get this listener. Swiping past the first or last
            // screen page is how the reader moves to another remote page.
            mPager.setOnSwipeOutListener(new BookViewPager.OnSwipeOutListener() {

                @Override
                public void onSwipeOutAtEnd() {
                    nextPage();
                }

                @Override
                public void onSwipeOutAtStart() {
                    prevPage();
                }
            });
        } else {
            progress.setMax(pages.size());
            totalPages.setText("" + pages.size());
            currentProgress.setText("" + (currentPage + 1));
            progress.setProgress(currentPage + 1);
        }
    }

    /**
     * Reads the JSON-lines cache that getReadFromLoveread appends to, in windows-1251, with one
     * object per line. The map is keyed by each object's 1-based "page" value. A repeated page
     * number keeps the later line, and an empty file gives an empty map.
     */
    private HashMap<Integer, JSONObject> getListFromJsonFile(String path) throws IOException, JSONException {
        InputStreamReader isr = new InputStreamReader(new FileInputStream(path), "windows-1251");
        BufferedReader br = new BufferedReader(isr);
        HashMap<Integer, JSONObject> map = new HashMap<>();
        String line;
        try {

            // A line that is not a JSON object throws JSONException, which the caller catches.
            line = br.readLine();
            while (line != null) {
                JSONObject json = new JSONObject(line);
                map.put(json.getInt("page"), json);
                line = br.readLine();
            }
        } finally {
            // Closing the BufferedReader also closes the reader and file stream it wraps.
            br.close();
        }

        return map;
    }

    /**
     * Fast path: if cut indexes for this book and this text area size were saved before, the text
     * is paginated right here on the main thread. If none were saved, or reading the file fails,
     * control falls through to a background PaginationTask that computes them.
     */
    private void initPagination(String filePath) {
        List<Double> cutIndexes = Tools.getCutIndexes(getActivity(), book, textParams.width, textParams.height);
        if (cutIndexes != null) {
            Bookmark bookmark;
            try {
                // On first open the stored bookmark positions the text; after that a bookmark
                // built from the current page and cut index does.
                if (onStart) bookmark = this.bookmark;
                else
                    bookmark = new Bookmark(book, null, currentPage, currentCutIndex);
                mPagination = new Pagination(cutIndexes, new FileInputStream(new File(filePath)), bookmark,
                        textParams.width,
                        textParams.height,
                        textParams.lineHeight,
                        textParams.paint,
                        textParams.lineSpacingMultiplier,
                        textParams.lineSpacingExtra,
                        textParams.includeFontPadding);
                if (mPagination.isUnsupportedFormat()) {
                    showIvalidFormatAlert();
                    return;

                } else {

                    // Keeps the restored screen page when Pagination placed the text at page 0
                    // only because the stored cut index is 0. Example: currentPage 7,
                    // currentCutIndex 0 and correspondingPage 0 give page 7.
                    int correspondingPage = mPagination.getCorrespondingPage();
                    if (currentPage != 0)
                        if (currentCutIndex != null && currentCutIndex == 0 && correspondingPage == 0)
                            correspondingPage = currentPage;

                    fillPages(mPagination.getPages(), correspondingPage);

                }

                // onStart is cleared here only on the fast path. On the task path
                // PaginationTask.onPostExecute clears it.
                onStart = false;
                return;
            } catch (
                    IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when no cut indexes are cached or when opening the file threw IOException.
        currentTask = new PaginationTask(filePath).execute(((MainActivity) getActivity()).executorService);

    }

    /**
     * Reloads the current remote page from the book's JSON cache.
     */
    private void initPaginationLib2() {
        initPaginationLib2(book.getBookJsonPath(), currentPageLib2);
    }

    /**
     * Looks up remote page pageNumber+1 in the cache. If the page is missing, it records
     * pageNumber and starts GetTextTask. That task appends the page to the cache and calls back
     * here with the JSON path, so the second lookup finds it. If the file cannot be read or
     * parsed, the text stays empty and PaginationTask2 paginates the empty string.
     */
    private void initPaginationLib2(String filePath, int pageNumber) {
        String text = "";
        try {
            HashMap<Integer, JSONObject> pages = getListFromJsonFile(filePath);
            // The cache numbers pages from 1 while currentPageLib2 counts from 0, so remote page
            // index 4 is stored under key 5.
            JSONObject jsonPage = pages.get(pageNumber + 1);
            // page is not cached yet, load it
            if (jsonPage == null) {
                currentPageLib2 = pageNumber;
                currentTask = new GetTextTask().execute(((MainActivity) getActivity()).executorService);
                return;
            }

            text = jsonPage.getString("text");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        currentTask = new PaginationTask2(text).execute(((MainActivity) getActivity()).executorService);
    }

    /**
     * Waits for the first global layout so the text view has real dimensions. Then it snapshots
     * the view's metrics into textParams and picks a source: the saved TXT file, then the JSON
     * cache, then a download to temp.txt.
     */
    private void setupTextParams() {
        ViewTreeObserver vto = textView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int viewW = textView.getWidth();
                int viewH = textView.getHeight();

                // A negative size falls back to measuring with unspecified specs and using the
                // measured size.
                if (viewW < 0 || viewH < 0) {
                    textView.measure(0, 0);

                    viewW = textView.getMeasuredWidth();
                    viewH = textView.getMeasuredHeight();
                }

                // Removes 4 dp on each side from both dimensions. At density 2 that is 8 px per
                // side, so 16 px in total.
                int padding = (int) util.convertDpToPixel(getContext(), 4) * 2;
                // The listener removes itself, so later layouts do not trigger pagination again.
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                textParams = new TextParams(
                        viewW - padding,
                        viewH - padding,
                        textView.getLineHeight(),
                        textView.getPaint(),
                        textView.getLineSpacingMultiplier(),
                        textView.getLineSpacingExtra(),
                        textView.getIncludeFontPadding());

                String filePath = book.getBookTXTPath();
                if (new File(filePath).exists()) {
                    initPagination(filePath);
                } else {
                    filePath = book.getBookJsonPath();
                    if (new File(filePath).exists()) {
                        initPaginationLib2(filePath, currentPageLib2);
                    } else {
                        // Downloads into temp.txt on a fresh open or when no temp file exists. A
                        // view restored from saved state with an existing temp file paginates that
                        // file instead. GetTextTask.onPostExecute paginates the downloaded path
                        // when it ends in .txt.
                        if (onStart || new File(Book.DOWNLOAD_PATH + "temp.txt").exists() == false) {
                            currentTask = new GetTextTask(Book.DOWNLOAD_PATH + "temp.txt").execute(((MainActivity) getActivity()).executorService);
                        } else {
                            filePath = Book.DOWNLOAD_PATH + "temp.txt";
                            initPagination(filePath);
                        }
                    }
                }
            }
        });
    }

    /**
     * Cancelling this message leaves the reader through the activity's back handling.
     */
    private void showIvalidFormatAlert() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage("Неподдерживаемый формат книги")
                .create();

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().onBackPressed();
            }
        });
        dialog.show();
    }

    /**
     * Runs on every pager page selection. It does nothing until pagination exists. Screen page i
     * starts at cut index i-1 and page 0 starts at 0, so page 3 uses getCutIndexes().get(2).
     */
    private void updatePageInfo(int page) {
        if (mPagination == null) return;
        ((MainActivity) getActivity()).showAD();
        currentPage = page;
        currentCutIndex = currentPage == 0 ? 0 : mPagination.getCutIndexes().get(currentPage - 1);
        // Books from the remote source show the remote page number, which a screen page change
        // inside that remote page does not alter.
        if (book.getIsFromLib2()) {
            currentProgress.setText("" + (currentPageLib2 + 1));
            progress.setProgress(currentPageLib2 + 1);
        } else {
            currentProgress.setText("" + (currentPage + 1));
            progress.setProgress(currentPage + 1);


        }
    }

    /**
     * Shows the dialog at once with a loading message. The first call fetches the notes in the
     * background through getNotes, which fills in the same dialog; later calls reuse str_notes.
     */
    public void ShowNotes() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Примечания");
        builder.setMessage("Загрузка...");

        builder.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

        if (str_notes.length() == 0) {
            executorService.submit(getNotes(alert));
        } else alert.setMessage(str_notes);
    }

    /**
     * Checking if the app has permission to write to device storage
     * If the app does not has permission then the user will be prompted to grant permissions
     */
    protected void checkPermissions() {
        // From API 29 no storage write permission is requested and the reader is set up at once.
        // On older versions updateInterface runs only once the permission is held, either here or
        // from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 29) {

            updateInterface();

        } else if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explanation dialog: OK asks for the permission, while the neutral button only
                // closes the dialog and leaves the reader without text.
                new AlertDialog.Builder(getContext())
                        .setTitle("Предупреждение")
                        .setMessage("Приложение использует разрешение записи и чтения файлов для того, чтобы кешировать данные на устройстве. " +
                                "Без данного разрешения вы не сможете пользоваться приложением.")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_WRITE_DATA_PERMISSION
                                );
                            }
                        })
                        .setNeutralButton("Отклонить", null)
                        .create()
                        .show();

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_DATA_PERMISSION
                );
            }
        } else {
            updateInterface();
        }
    }

    public Book getBook() {
        return book;
    }

    /**
     * Builds a bookmark at the current screen page with the first 100 characters of the page as
     * its quote. It returns null when there is no pagination, because getQuote then returns null
     * before isUnsupportedFormat is reached. The stored page is 1-based: the remote page for books
     * from the remote source, otherwise the screen page. Item 0 gives cut index 0 and page 1.
     */
    public Bookmark getBookmark() {
        String quote = getQuote();
        if (quote == null || mPagination.isUnsupportedFormat()) {
            return null;
        }

        int page = currentPage;
        Long cutIndex = page == 0 ? 0 : mPagination.getCutIndexes().get(page - 1);

        if (book.getIsFromLib2()) {
            page = currentPageLib2 + 1;
            return new Bookmark(book, quote, page, cutIndex);
        } else
            return new Bookmark(book, quote, ++page, cutIndex);


    }

    /**
     * Background job for ShowNotes. It picks the host by book source, GETs the notes page with a
     * 20-second timeout and takes the p elements under the second child of the first element with
     * class letter_nav_bg. Even-indexed paragraphs are markers and odd ones are note texts, and
     * the last paragraph is skipped. Example: "1","Text" becomes "\t1.\tText\n\n". Any exception,
     * including a missing container element, shows a toast and dismisses the dialog.
     */
    Runnable getNotes(final AlertDialog pd) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "";
                    if (book.getIsFromLib2())
                        url = util.love_host + "/notes.php?id=" + book.getId();
                    else
                        url = util.ereading_host + "/notes.php?id=" + book.getId();

                    Log.i("***NOTES", "URL:" + url);
                    Connection.Response response = Jsoup.connect(url).timeout(20 * 1000).method(Connection.Method.GET).execute();

                    int statusCode = response.statusCode();
                    if (statusCode == HttpURLConnection.HTTP_OK) {

                        response.body();
                        Document document = response.parse();
                        Elements elements = document.getElementsByClass("letter_nav_bg").first()
                                .child(1)
                                .select("p");

                        // Cleared before rebuilding so text from an earlier attempt does not stay.
                        // The string is built on the worker thread and read on the main thread
                        // inside the posted runnable.
                        str_notes = "";
                        for (int e = 0; e < elements.size() - 1; e++) {
                            Element el = elements.get(e);
                            if (e % 2 == 0) {
                                str_notes += "\t" + el.text() + ".\t";
                            } else str_notes += el.text() + "\n\n";

                        }

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                pd.setMessage(str_notes);
                            }
                        });

                    } else {
                        // A status other than 200 only shows a toast; the dialog stays open with
                        // its loading text.
                        showError("Ошибка соединения");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showError("Примечаний не найдено на сервере");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                        }
                    });

                }

            }
        };
    }

    public int getPage() {
        return currentPage;
    }

    /**
     * Returns null without pagination. Otherwise it returns the current screen page as a String,
     * cut to 100 characters plus "..." when longer.
     */
    public String getQuote() {
        if (mPagination == null) return null;

        String quote = "" + mPagination.get(currentPage);
        if (quote.length() > 100) {
            quote = quote.substring(0, 100) + "...";
        }
        return quote;
    }

    /**
     * Dialog for jumping to a typed 1-based page. The text becomes a zero-based index, and text
     * that is not a number becomes 99999 and is then clamped to the last page. Example without
     * remote pages and 50 screen pages: typing 80 gives 79, which is above 50, so the jump goes to
     * 49. For books from the remote source the number is a remote page: the screen page resets to
     * 0 and that remote page is loaded.
     */
    public void goToPage() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.go_to_page_layout, null);
        final EditText page = (EditText) view.findViewById(R.id.go_to_page);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.go_to_page)
                .setView(view)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Перейти", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (page.getText().toString().length() == 0) return;

                        Integer pageToGo = 0;

                        try {
                            pageToGo = Integer.parseInt(page.getText().toString()) - 1;
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            pageToGo = 99999;
                        }

                        if (pageToGo < 0) pageToGo = 0;
                        // Typing the current page number (the remote page for books from the
                        // remote source) does nothing.
                        if (pageToGo == (book.getIsFromLib2() ? currentPageLib2 : currentPage)) return;

                        // Clamps an index past the last screen page or, for books from the remote
                        // source, past the last remote page. Example: 30 remote pages, typed 40
                        // gives 39, which is clamped to 29.
                        if (book.getIsFromLib2() ? pageToGo >= book.getPages() : pageToGo >= mPagination.size()) {
                            if (book.getIsFromLib2()) pageToGo = book.getPages() - 1;
                            else pageToGo = mPagination.size() - 1;
                        }

                        if (!book.getIsFromLib2()) {
                            currentPage = pageToGo;
                            mPager.setCurrentItem(currentPage, false);
                        } else {
                            currentPage = 0;
                            currentPageLib2 = pageToGo;
                            initPaginationLib2(book.getBookJsonPath(), currentPageLib2);
                        }
                    }
                })
                .create();

        // Enables the jump button only when pagination and the book exist and the parsed number is
        // not negative. Unparseable text leaves pageToGo at 0, which enables the button.
        page.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() == 0)
                    return;
                Integer pageToGo = 0;

                try {
                    pageToGo = Integer.parseInt(editable.toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (mPagination == null || book == null) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    return;
                }
                if (pageToGo < 0) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });

        dialog.show();
        // AlertDialog creates its buttons when shown, so the button is fetched and disabled only
        // after show.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Used by the swipe-out listener and by the fragment's callers. For books from the remote
     * source it stops on the last screen page of the last remote page. On the last screen page of
     * any other remote page it loads the next remote page, and NEXT makes PaginationTask2 land on
     * that page's first screen page.
     */
    public void nextPage() {
        if (book.getIsFromLib2()) {
            if (currentPageLib2 == book.getPages() - 1 && currentPage == mPagination.size() - 1) {
                return;
            }

            if (currentPage >= mPagination.size() - 1) {
                currentAction = Action.NEXT;
                currentPageLib2++;
                initPaginationLib2();
                return;
            }
        } else if (currentPage == mPagination.size() - 1) {
            return;
        }

        // Pre-increments currentPage; the resulting onPageSelected then recomputes the cut index
        // and counters.
        mPager.setCurrentItem(++currentPage);
        ((MainActivity) getActivity()).showAD();
    }

    /**
     * Reads the book and optional bookmark JSON from the arguments. Bookmark pages are 1-based.
     * For books from the remote source the bookmark page is a remote page, so a bookmark on page 5
     * gives currentPageLib2 4 and currentPage 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A Handler built with no arguments binds to the looper of the thread creating it, here
        // the main thread.
        mHandler = new Handler();
        executorService = Executors.newFixedThreadPool(5);

        if (getArguments() != null) {
            this.book = Book.parseJson(getArguments().getString("book"));

            String bookmarkJson = getArguments().getString("bookmark");
            if (bookmarkJson != null) {
                this.bookmark = Bookmark.parseJson(bookmarkJson);
                currentPage = bookmark.getPage() - 1;
                currentCutIndex = bookmark.getBookmarkStartIndex();

                if (book.getIsFromLib2()) {
                    currentPageLib2 = currentPage;
                    currentPage = 0;
                }
            }
        }
    }

    /**
     * Binds the views before checkPermissions, because that call can run updateInterface, which
     * styles these views and starts the layout and pagination chain.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onStart = true;
        if (savedInstanceState != null)
            onStart = false;
        View rootView = inflater.inflate(R.layout.reading_fragment, null);

        bgImg = (ImageView) rootView.findViewById(R.id.reading_bg);

        mPager = (BookViewPager) rootView.findViewById(R.id.pager);
        // Keeps currentPage, currentCutIndex and the counters in step with whatever page the pager
        // shows.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updatePageInfo(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        progress = (ProgressBar) rootView.findViewById(R.id.seekBar);
        currentProgress = (TextView) rootView.findViewById(R.id.current_page);
        totalPages = (TextView) rootView.findViewById(R.id.total_pages);
        textView = (TextView) rootView.findViewById(R.id.book_text);

        checkPermissions();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // With mPagination null, updatePageInfo and getQuote return early.
        mPagination = null;
        executorService.shutdown();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this fragment's own request code is handled. A denial shows a message that only
        // search will work, and the reader stays without text.
        switch (requestCode) {
            case REQUEST_WRITE_DATA_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateInterface();
                } else {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Предупреждение")
                            .setMessage("В приложении будет работать только поиск")
                            .create()
                            .show();
                }
            }
        }
    }

    /**
     * Mirror of nextPage. Going back past the first screen page of a remote page loads the
     * previous remote page, and PREV makes PaginationTask2 land on its last screen page.
     */
    public void prevPage() {
        if (book.getIsFromLib2()) {
            if (currentPageLib2 == 0 && currentPage == 0) return;

            if (currentPage == 0) {
                currentAction = Action.PREV;
                currentPageLib2--;
                initPaginationLib2();
                return;
            }
        } else if (currentPage == 0) return;

        mPager.setCurrentItem(--currentPage);
        ((MainActivity) getActivity()).showAD();
    }

    /**
     * Books from the remote source are read-only here. If the TXT file already exists at the
     * book's path, only a toast is shown. Otherwise the downloaded temp.txt is moved to that path
     * and, once it is there, the book is recorded in the downloads list.
     */
    public void saveCurrentBook() {

        if (book.getIsFromLib2()) {
            Toast.makeText(getActivity(), "Книга доступна только для чтения. Приносим свои извинения", Toast.LENGTH_LONG).show();
            return;
        }

        if (new File(book.getBookTXTPath()).exists()) {
            Toast.makeText(getActivity(), "Книга сохранена", Toast.LENGTH_LONG).show();
            return;
        }

        File currentFile = new File(Book.DOWNLOAD_PATH + "temp.txt");
        File newFile = new File(book.getBookTXTPath());
        if (currentFile.renameTo(newFile))
            Tools.addToDownloads(getActivity(), book);
    }

    /**
     * Can be called from any thread, because the toast is posted to the main thread. Any exception
     * while showing it is caught and logged.
     */
    void showError(final String err_str) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    Toast.makeText(getContext(), err_str, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Applies the stored text size, font and background to the measuring text view and the page
     * counters, then calls setupTextParams. Styling must come first, so that pagination measures
     * with the same paint and line height the pages will use. Background and font indexes outside
     * their enum's range fall back to 0; a stored background 7 with five styles gives 0.
     */
    public void updateInterface() {
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        /**************TEXT SIZE OPTIONS *********************/
        String textTypeFluidSize = sPrefs.getString(Preferences.TEXT_SIZE_KEY, "16");
        // The text size preference is stored as a string. A value that is not numeric throws
        // NumberFormatException.
        Integer textSize = Integer.parseInt(textTypeFluidSize);

        /***********************BACKGROUND STYLE OPTIONS *********************/
        Integer bgCurrentPosition = sPrefs.getInt(Preferences.LIST_BG_KEY, 0);
        bgCurrentPosition = bgCurrentPosition >= Style.BackgroundStyle.values().length ? 0 : bgCurrentPosition;

        /***********************FONT STYLE OPTIONS *********************/
        int fontPosition = Integer.parseInt(sPrefs.getString(Preferences.FONT_TYPE, "0"));
        fontPosition = fontPosition < Style.FontType.values().length ? fontPosition : 0;

        Style.BackgroundStyle backgroundStyle = Style.BackgroundStyle.values()[bgCurrentPosition];

        bgImg.setImageResource(backgroundStyle.getBgRes());

        // setTextSize with a single argument takes scaled pixels, so "16" means 16 sp.
        textView.setTextSize(textSize);
        textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), Style.FontType.values()[fontPosition].getPath()));
        textView.setTextColor(Color.parseColor(backgroundStyle.getTextColor()));
        currentProgress.setTextColor(Color.parseColor(backgroundStyle.getTextColor()));
        totalPages.setTextColor(Color.parseColor(backgroundStyle.getTextColor()));
        setupTextParams();
    }

    private enum Action {
        PREV,
        NEXT
    }

    /**
     * Snapshot of the measuring view's geometry and paint that is handed to Pagination. The
     * four-argument constructor leaves spacing multiplier and extra at 0 and font padding on; the
     * seven-argument one overrides all three.
     */
    private class TextParams {
        public float lineSpacingMultiplier = 0, lineSpacingExtra = 0;
        public int lineHeight;
        public TextPaint paint;
        public int width, height;
        public boolean includeFontPadding = true;

        public TextParams(int width, int height, int lineHeight, TextPaint paint,
                          float lineSpacingMultiplier, float lineSpacingExtra, Boolean includeFontPadding) {
            this(width, height, paint, lineHeight);

            this.lineSpacingMultiplier = lineSpacingMultiplier;
            this.lineSpacingExtra = lineSpacingExtra;
            // A null Boolean would throw on unboxing.
            this.includeFontPadding = includeFontPadding;
        }

        public TextParams(int width, int height, TextPaint paint, int lineHeight) {
            this.width = width;
            this.height = height;
            this.paint = paint;
            this.lineHeight = lineHeight;
        }
    }


    /**
     * A pager adapter that shows one page of book text per item.
     */
    private class ScreenSlidePagerAdapter extends PagerAdapter {

        /**
         * A page containing this sentence gets a link span over its last linkifyText.length()
         * characters. The span covers the sentence only when the page ends with it.
         */
        public String linkifyText = "Спасибо за то, что Вы пользуетесь нашим приложением, Вы можете оставить свой отзыв по ссылке.";
        private List<CharSequence> contents;
        /**
         * Page views by position: added in instantiateItem and removed in destroyItem.
         */
        private SparseArray<View> views = new SparseArray<>();

        ScreenSlidePagerAdapter(List<CharSequence> contents) {
            this.contents = contents;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            ((ViewPager) container).removeView(view);
            views.remove(position);
        }

        @Override
        public int getCount() {
            return contents.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            String content = "" + contents.get(position);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Отображение страницы книги
            View layout = inflater.inflate(R.layout.page, container, false);

            // Tags the fragment's measuring text view, not the page view being built.
            textView.setTag(position);
            final TextView bookText = (TextView) layout.findViewById(R.id.book_text);
            // show the page text in the TextView
            bookText.setText(content);
            // Every page is styled from the preferences when it is created, so it matches the
            // metrics used for pagination.
            updateInterface(bookText);
            if (content.contains(linkifyText)) {
                SpannableString ss = new SpannableString(content);
                ClickableSpan myClickableSpan = new MyClickableSpan(linkifyText);
                ss.setSpan(myClickableSpan, ss.length() - linkifyText.length(), ss.length(), 0);
                bookText.setText(ss);
                bookText.setMovementMethod(LinkMovementMethod.getInstance());
            }
            // add it to the view pager
            ((ViewPager) container).addView(layout);
            views.put(position, layout);
            bookText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    ShowNotes();

                    Log.i("***TEXT TEXTVIEW", "W:" + bookText.getWidth() + "  H:" + bookText.getHeight());
                    return true;
                }
            });

            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key object.
            return view.equals(o);
        }

        @Override
        public void notifyDataSetChanged() {

            super.notifyDataSetChanged();
        }

        /**
         * Same preference rules as the fragment's updateInterface, applied to a single page view
         * without touching the background image.
         */
        public void updateInterface(TextView tv) {
            SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            String textTypeFluidSize = sPrefs.getString(Preferences.TEXT_SIZE_KEY, "16");
            int textSize = Integer.parseInt(textTypeFluidSize);

            int list_pos = sPrefs.getInt(Preferences.LIST_BG_KEY, 0);
            list_pos = list_pos >= Style.BackgroundStyle.values().length ? 0 : list_pos;

            int fontType = Integer.parseInt(sPrefs.getString(Preferences.FONT_TYPE, "0"));

            fontType = fontType < Style.FontType.values().length ? fontType : 0;

            tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), Style.FontType.values()[fontType].getPath()));
            tv.setTextSize(textSize);

            tv.setTextColor(Color.parseColor(Style.BackgroundStyle.values()[list_pos].getTextColor()));

        }

        /**
         * Opens this app's store listing, built from the package name, with an ACTION_VIEW intent,
         * and draws the link blue and underlined.
         */
        private class MyClickableSpan extends ClickableSpan {
            String clicked;

            public MyClickableSpan(String string) {
                clicked = string;
            }

            public void onClick(View widget) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());

                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }

            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(true);
            }
        }

    }

    /**
     * Fetches book text. A book with a reading URL gets one remote page appended to its JSON
     * cache; any other book is downloaded into the given file. The result is a path or a message.
     * onPostExecute acts on the suffix: .json and .txt paths go to pagination, .pdf goes to an
     * external viewer, and any other string appears as an error. The no-argument constructor suits
     * the reading-URL branch, which never reads filepaths.
     */
    public class GetTextTask {

        String[] filepaths;
        private ProgressDialog loading;
        /**
         * Set when the loading dialog is cancelled and checked between buffer writes.
         */
        boolean isCancelled = false;

        GetTextTask(String... filepath) {
            filepaths = filepath;
        }

        /**
         * onPreExecute runs on the calling main thread, doInBackground runs on the executor, and
         * the result is posted back through mHandler.
         */
        public GetTextTask execute(ExecutorService executor) {

            onPreExecute();

            executor.execute(new Runnable() {
                public void run() {

                    //*******BACKGOROUND JOB
                    final String result = doInBackground(filepaths);

                    //******POST EXECUTE
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPostExecute(result);
                        }
                    });
                }
            });

            return this;
        }

        protected String doInBackground(String... filepaths) {
            try {
                // BOOKS ARE SAVED HERE
                File folder = new File(Book.DOWNLOAD_PATH);

                // If the download folder cannot be created, DOWNLOAD_PATH is repointed to a folder
                // in the app's external files directory for the rest of the process.
                if (!folder.isDirectory()) {
                    if (!folder.mkdir()) {
                        Book.DOWNLOAD_PATH = getContext().getExternalFilesDir(null).getAbsolutePath() + "/MyBookshelf/";
                        folder = new File(Book.DOWNLOAD_PATH);
                        folder.mkdir();
                    }
                }
                // Fetches remote page currentPageLib2 into the JSON cache and returns the cache
                // path.
                if (book.getReadingUrl() != null) {
                    return getReadFromLoveread(book.getReadingUrl(), currentPageLib2);
                }

                String url_origin = book.getDownloadLink(filepaths[0].endsWith(".pdf"));

                // The preference read by getSearchState chooses between the txt2.php endpoint with
                // the book id and the book's own download link.
                String url = getSearchState() == 1 ? (util.ereading_host + "/txt2.php?book=" + book.getId()) : url_origin;

                Log.i("***LOAD", "URL:" + url);

                InputStream is;
                URL u = new URL(url);
                URLConnection c = u.openConnection();
                c.setConnectTimeout(20 * 1000);
                c.setReadTimeout(20 * 1000);

                // Content length is -1 when the server does not send it. The listed values raise
                // an exception whose message becomes the result string.
                int responseLength = c.getContentLength();

                if (responseLength == 169 || responseLength == 0 || responseLength == 403) {
                    throw new Exception("mine " + responseLength);
                }
                // HttpURLConnection follows redirects by default, so getURL returns the final
                // address. An address on the host checked here raises LitresException.
                if (c.getURL().toString().contains("litres.ru")) {
                    throw new LitresException();
                }
                // 403 and 401 return a readable explanation instead of a path. onPostExecute shows
                // it in the error dialog because it has no recognised suffix. A URL that is not
                // HTTP fails this cast, and the outer catch returns that exception's message.
                if (HttpURLConnection.HTTP_FORBIDDEN == ((HttpURLConnection) c).getResponseCode()) {
                    return book.getTitle() + "\n\n" +
                            "451 Доступ закрыт по юридическим причинам\n\n" +
                            "Текст книги \"" + book.getTitle() + "\" автора " + book.getAuthor().getName() +
                            " закрыт по требованию органов государственной власти или по требованию правообладателя.\n\nP.S. Код ошибки 451 был предложен компанией Google. В описании этого HTTP кода выражена благодарность Рею Брэдбери, намекая на его произведение 451° по Фаренгейту.";
                }

                if (HttpURLConnection.HTTP_UNAUTHORIZED == ((HttpURLConnection) c).getResponseCode()) {
                    return book.getTitle() + "\n\n" +
                            "Текст книги \"" + book.getTitle() + "\" автора " + book.getAuthor().getName() +
                            " закрыт по причине ее эротического содержания.";
                }

                String file = filepaths[0];
                is = c.getInputStream();
                // Copies the response in 1 KB chunks.
                FileOutputStream fos = new FileOutputStream(file);
                // Read Data
                byte[] buffer = new byte[1024];
                int len1;

                try {
                    while ((len1 = is.read(buffer)) != -1) {
                        // On cancel the partial file is deleted and "cancel" is returned.
                        // onPostExecute returns early if the fragment has already left its
                        // activity through the cancel's back press.
                        if (isCancelled) {
                            new File(file).delete();
                            is.close();
                            fos.close();
                            return "cancel";
                        }
                        fos.write(buffer, 0, len1);
                    }
                    is.close();
                    fos.close();
                    final long endTime = System.currentTimeMillis();
                    return file;
                } catch (Exception e) {
                    is.close();
                    fos.close();

                    e.printStackTrace();
                    new File(file).delete();
                    return "Не получается закешировать текст книги. " +
                            "Проверьте интернет соединение. " + e.getMessage();
                }
            } catch (FileNotFoundException e) {
                // HttpURLConnection.getInputStream throws FileNotFoundException for a 404
                // response, so a missing remote file also ends here.
                e.printStackTrace();
                return "Файл не найден, либо найденный формат не поддерживается";
            } catch (UnknownHostException e) {
                return "Проверьте свое интернет-соединение и попробуйте еще раз";
            } catch (Exception e) {
                e.printStackTrace();
                // getMessage can be null, and onPostExecute treats a null result as a connection
                // error.
                return e.getMessage();
            }

        }

        /**
         * Loads remote page pagenum+1 and extracts paragraphs and headings from the reading block.
         * With none it throws JSONException. The page is appended to the JSON cache as one line of
         * bookId, page and text in windows-1251. Returning the cache path makes onPostExecute call
         * initPaginationLib2 again, which now finds the page.
         */
        private String getReadFromLoveread(String url, int pagenum) throws IOException, JSONException {

            int currentPageNum = pagenum + 1;

            String link = url + "&p=" + currentPageNum;

            Document doc = Jsoup.connect(link).timeout(15000).get();
            Elements elements = doc.select(".tb_read_book .MsoNormal p"
                    + ", .tb_read_book .MsoNormal .take_h1");

            if (elements.size() == 0) {
                throw new JSONException("Book text was not found");
            }

            // The total page count is learned once, from the second-to-last navigation item's
            // text. Text that is not a number, or fewer than two items, throws, and doInBackground
            // returns that exception's message.
            if (book.getPages() == 0) {
                Elements pages = doc.select(".navigation a, .navigation span");

                if (!pages.isEmpty()) {
                    book.setPages(Integer.parseInt(pages.get(pages.size() - 2).text()));
                }
            }

            String str = "";

            for (int i = 0; i < elements.size(); i++) {
                Elements anchors = elements.get(i).select("a");

                // Each link inside a paragraph is replaced by its title in square brackets, so
                // note references stay inline as text.
                for (int j = 0; j < anchors.size(); j++) {
                    anchors.get(j).after("[" + anchors.get(j).attr("title") + "]");
                    anchors.get(j).remove();
                }

                String p_text = elements.get(i).text().trim();

                if (p_text.length() != 0) {
                    // Non-empty paragraphs are joined with blank lines, with none after the final
                    // element. Example: "A", "", "C" gives "A\n\nC".
                    p_text = p_text + (i < (elements.size() - 1) ? "\n\n" : "");
                    str += p_text;
                }
            }
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("bookId", book.getId());
            jsonObject.put("page", currentPageNum);
            jsonObject.put("text", str);

            // Opened in append mode, once the page is read, so each fetched page adds a line and
            // earlier pages stay.
            Writer fw = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(book.getBookJsonPath(), true), "windows-1251"));
            fw.append(jsonObject.toString() + "\n");
            fw.flush();
            fw.close();

            return book.getBookJsonPath();
        }

        /**
         * Returns 1 when the preference is on, and it defaults to on.
         */
        int getSearchState() {
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            return sPref.getBoolean(util.KEY_FG_ERIDING, true) ? 1 : 0;
        }

        /**
         * Runs on the main thread and does nothing once the fragment has left its activity. A null
         * result shows a connection error whose cancel leaves the reader. A PDF is handed to an
         * external viewer, and the path is then replaced by a message that falls through to the
         * error dialog. A .json path re-enters initPaginationLib2 and a .txt path starts
         * initPagination, both after setting windows-1251 encoding. Any other string is shown as
         * an error and put into the measuring text view.
         */
        protected void onPostExecute(String file) {

            if (getActivity() == null) return;

            if (loading != null && loading.isShowing()) {
                loading.dismiss();
                loading = null;
            }

            if (file == null) {

                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setMessage("Ошибка подключения. Проверьте свое интернет соединение.")
                            .create();
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            getActivity().onBackPressed();
                        }

                    });

                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            if (file.endsWith(".pdf")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(file)), "application/pdf");

                try {
                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "PDF reader is not installed", Toast.LENGTH_LONG).show();
                }

                file = "Неподдерживаемый формат для чтения файла (.pdf), файл будет открыт через любой установленный pdf reader.";
            }
            if (file.endsWith(".json")) {
                book.setEncoding(Book.Encoding.WINDOWS_1251);
                initPaginationLib2(file, currentPageLib2);
                return;
            }

            if (file.endsWith(".txt")) {
                book.setEncoding(Book.Encoding.WINDOWS_1251);
                initPagination(file);
                return;
            }

            if (getActivity() != null) {
                if (file != null) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(file)
                            .setTitle("Ошибка")
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    getActivity().onBackPressed();
                                }
                            })
                            .create().show();
                }
            }

            textView.setText(file);
        }

        /**
         * Shows the loading dialog, which cannot be cancelled for books from the remote source. A
         * cancel marks the task cancelled and leaves the reader.
         */
        protected void onPreExecute() {
            loading = new ProgressDialog(getActivity());
            loading.setMessage("Loading...");
            if (book.getIsFromLib2())
                loading.setCancelable(false);

            loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isCancelled = true;
                    getActivity().onBackPressed();
                }

            });

            loading.show();
        }

    }

    /**
     * Computes the full pagination of a text file in the background when no cut indexes were
     * cached. mPagination is assigned on the worker thread and read in onPostExecute after the
     * post back.
     */
    public class PaginationTask {
        String[] filepath;
        private ProgressDialog loading;
        boolean isCancelled = false;

        PaginationTask(String... filepath) {
            this.filepath = filepath;
        }

        /**
         * Chooses the bookmark the same way initPagination does. Any exception, such as a missing
         * file, yields false.
         */
        protected Boolean doInBackground(String... filepath) {
            try {
                Bookmark bookmark;
                if (onStart) bookmark = ReadingFragment.this.bookmark;
                else
                    bookmark = new Bookmark(book, null, currentPage, currentCutIndex);
                mPagination = new Pagination(new FileInputStream(filepath[0]), bookmark,
                        textParams.width,
                        textParams.height,
                        textParams.lineHeight,
                        textParams.paint,
                        textParams.lineSpacingMultiplier,
                        textParams.lineSpacingExtra,
                        textParams.includeFontPadding);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        public PaginationTask execute(ExecutorService executor) {

            onPreExecute();

            executor.execute(new Runnable() {
                public void run() {

                    //*******BACKGOROUND JOB
                    final Boolean result = doInBackground(filepath);

                    //******POST EXECUTE
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPostExecute(result);
                        }
                    });
                }
            });

            return this;
        }

        /**
         * On success it shows the pages at the position Pagination computed from the bookmark. It
         * then saves the cut indexes for this book and text area size, so the next open takes the
         * fast path in initPagination.
         */
        protected void onPostExecute(final Boolean result) {
            // Does nothing once the fragment has detached, for example after a cancel has pressed
            // back.
            if (getActivity() == null) return;
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
                loading = null;
            }

            if (!result) {
                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle("Ошибка")
                        .setMessage("Проиошла ошибка приподсчете страниц. Попробуйте открыть книгу заново")
                        .create();
                alertDialog.show();
                return;
            }

            if (mPagination.isUnsupportedFormat()) {
                showIvalidFormatAlert();
                return;
            }

            fillPages(mPagination.getPages(), mPagination.getCorrespondingPage());

            // On first open with a stored bookmark, a bookmark for the shown position is added
            // through getBookmark.
            if (onStart)
                if (bookmark != null)
                    Tools.addToBookmarks(getActivity(), getBookmark());

            onStart = false;

            Tools.saveCutIndexes(getActivity(), book, mPagination.getCutIndexes(), textParams.width, textParams.height);
            Tools.getCutIndexes(getActivity(), book, textParams.width, textParams.height);

        }

        /**
         * Cancelling the preparation dialog leaves the reader if the fragment is still attached.
         */
        protected void onPreExecute() {
            loading = new ProgressDialog(getActivity());
            loading.setMessage("Подготовка страниц...");
            loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (getActivity() != null)
                        getActivity().onBackPressed();
                }
            });
            loading.show();
        }

    }

    /**
     * Paginates the text of a single remote page. bm keeps the bookmark it used so onPostExecute
     * can check whether that bookmark belongs to this remote page.
     */
    public class PaginationTask2 {
        String[] text;
        private ProgressDialog loading;
        boolean isCancelled = false;
        private Bookmark bm;

        PaginationTask2(String... text) {
            this.text = text;
        }

        /**
         * Uses the stored bookmark on first open, otherwise one built from the current remote page
         * and cut index. It always returns null.
         */
        protected Boolean doInBackground(String... params) {

            if (onStart)
                this.bm = bookmark;
            else
                this.bm = new Bookmark(book, null, currentPageLib2, currentCutIndex);
            mPagination = new Pagination(params[0],
                    this.bm,
                    textParams.width,
                    textParams.height,
                    textParams.lineHeight,
                    textParams.paint,
                    textParams.lineSpacingMultiplier,
                    textParams.lineSpacingExtra,
                    textParams.includeFontPadding);
            return null;
        }

        public PaginationTask2 execute(ExecutorService executor) {

            onPreExecute();

            executor.execute(new Runnable() {
                public void run() {

                    //*******BACKGOROUND JOB
                    final Boolean result = doInBackground(text);

                    //******POST EXECUTE
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPostExecute(result);
                        }
                    });
                }
            });

            return this;
        }

        /**
         * Dismisses the loading dialog, ignoring errors from a dialog no longer attached. On first
         * open it uses the bookmark position only when the bookmark's 1-based page minus 1 equals
         * currentPageLib2, otherwise page 0. Example: bookmark page 5 and currentPageLib2 4 use
         * getCorrespondingPage. Later calls land on the last screen page for PREV, page 0 for
         * NEXT, or currentPage when no direction is set.
         */
        protected void onPostExecute(final Boolean result) {
            try {
                if (loading != null && loading.isShowing()) {
                    loading.dismiss();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                loading = null;
            }

            if (mPagination == null) return;

            if (onStart) {
                fillPages(mPagination.getPages(), (this.bm == null || this.bm.getPage() - 1 != currentPageLib2) ? 0 : mPagination.getCorrespondingPage());
                onStart = false;
            } else {
                if (currentAction != null) {
                    currentPage = currentAction == Action.PREV ? mPagination.size() - 1 : 0;
                    currentAction = null;
                }
                fillPages(mPagination.getPages(), currentPage);
            }

            // Calls setSwipeEnded on the pager after 500 ms, on the main thread.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPager.setSwipeEnded();
                }
            }, 500L);

        }

        /**
         * The dialog cannot be cancelled by the user, so its cancel listener runs only if cancel
         * is called from code.
         */
        protected void onPreExecute() {
            loading = new ProgressDialog(getContext());
            loading.setMessage("Loading...");
            loading.setCancelable(false);
            loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    getActivity().onBackPressed();
                }
            });
            loading.show();
        }

    }

}
