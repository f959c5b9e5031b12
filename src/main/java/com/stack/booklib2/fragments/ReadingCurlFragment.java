/*
 * Shows a book as pages that turn with a curl effect in a PageFlipView, and gets the text from a
 * local text file, from a per-page JSON cache, or from the network. Once storage access is
 * settled, updateInterface applies the saved preferences to a TextView. A global-layout listener
 * then measures that view into TextParams and picks a loader: initPagination for whole-book text,
 * initPaginationLib2 for books fetched one source page at a time, or GetTextTask to download
 * first. The tasks run on an executor and post their results back through mHandler, ending in
 * fillPages, which gives the pages to the flip view. Two counters are shared. currentPage indexes
 * the screen pages of the current Pagination. currentPageLib2 indexes the source page for
 * getIsFromLib2 books, and turning past either end of the screen pages loads the neighbouring
 * source page.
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
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.stack.booklib2.Book;
import com.stack.booklib2.Bookmark;
import com.stack.booklib2.MainActivity;
import com.stack.booklib2.Preferences;
import com.stack.booklib2.R;
import com.stack.booklib2.Style;
import com.stack.booklib2.Tools;
import com.stack.booklib2.curl.OnPageChanged;
import com.stack.booklib2.curl.PageFlipView;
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

public class ReadingCurlFragment extends Fragment implements GestureDetector.OnGestureListener {

    /**
     * Pool of five threads that only the notes download in ShowNotes uses; the loading tasks run
     * on MainActivity's executorService instead.
     */
    ExecutorService executorService;
    /**
     * Created in onCreate on the main thread; background work posts its UI updates through this
     * handler.
     */
    Handler mHandler;
    /**
     * Assigned only on updatePageInfo's error path.
     */
    SharedPreferences mPreferences;

    /**
     * Pagination of the text now shown. It is null until initPagination or a pagination task sets
     * it, and onDestroy clears it; getQuote and updatePageInfo return early while it is null.
     */
    private Pagination mPagination;
    private Bookmark bookmark;
    /**
     * Character offset where the current screen page starts, taken from the bookmark or from the
     * previous page's cut index. It goes into new Bookmarks when the text is paginated again, so
     * the reader lands near the same text.
     */
    private Long currentCutIndex;

    /**
     * Zero-based index into the current Pagination's pages.
     */
    private int currentPage = 0;
    /**
     * Zero-based source page for getIsFromLib2 books; the JSON cache keys pages from one, so
     * lookups add one.
     */
    private int currentPageLib2 = 0;
    private Object currentTask;
    /**
     * Set by nextPage and prevPage before a neighbouring source page loads, so that
     * PaginationTask2 knows whether to open at its first or its last screen page.
     */
    private Action currentAction;

    private static final int REQUEST_WRITE_DATA_PERMISSION = 1;

    private enum Action { PREV, NEXT }

    // views
    private ImageView  bgImg;
    private TextView currentProgress;
    private TextView totalPages;
    private ProgressBar progress;
    private Book book;

    /**
     * Filled once by ViewTreeTextParams after layout. Every pagination path reads it, so none of
     * them may run before that listener fires.
     */
    private TextParams textParams;
    private TextView textView;
    /**
     * True for a fresh view and false when the view is rebuilt from saved state. While it is true,
     * the bookmark passed in the arguments positions the pagination; the first fill of pages
     * clears it.
     */
    private Boolean onStart;


   /**
    * Notes text kept after the first successful download, so ShowNotes fetches it at most once per
    * fragment unless the fetch fails.
    */
   String str_notes="";

    PageFlipView mPageFlipView;
    GestureDetector mGestureDetector;
    /**
     * Background resource of the chosen style, handed to the flip view together with the text
     * paint.
     */
    int bgRes;


    // params for text splitting into pages

    private class TextParams {
        /**
         * Usable text box in pixels, already reduced by the margins that ViewTreeTextParams
         * subtracts.
         */
        public int width;
        public int height;
        public int lineHeight;
        public TextPaint paint;
        /**
         * The four-argument constructor keeps these defaults; only the seven-argument one
         * overrides them.
         */
        public float lineSpacingMultiplier = 0.0f;
        public float lineSpacingExtra = 0.0f;
        public boolean includeFontPadding = true;

        /**
         * Delegates to the four-argument constructor for size, paint and line height, then sets
         * the spacing values. A null includeFontPadding would throw when it is unboxed.
         */
        public TextParams(int width, int height, int lineHeight, TextPaint paint, float lineSpacingMultiplier, float lineSpacingExtra, Boolean includeFontPadding) {
            this(width, height, paint, lineHeight);
            this.lineSpacingMultiplier = lineSpacingMultiplier;
            this.lineSpacingExtra = lineSpacingExtra;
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
     * Gives the pages to the flip view at the given index and registers the page-change listener.
     * The listener posts its work onto the view's queue. State 0 updates the counters through
     * updatePageInfo. For getIsFromLib2 books, states -1 and 1 call prevPage and nextPage, which
     * may load a different source page.
     */
    private void fillPages(List<CharSequence> pages, int currentPage) {
        this.currentPage = currentPage;
        mPageFlipView.setContent(pages, currentPage);
        mPageFlipView.setOnPageChangeListener(new OnPageChanged() {
            @Override
            public void pageChanged(int page, int state) {
                mPageFlipView.post(new Runnable() {
                    public void run() {
                        if (state==0){
                            updatePageInfo(page);
                        }
                        if (book.getIsFromLib2()){
                            if (state==-1){
                                prevPage();
                            }
                            if(state==1){
                                nextPage();
                            }
                        }
                    }
                });
            }
        });

        // For getIsFromLib2 books the bar counts source pages, so currentPageLib2 4 of 30 shows
        // "5" of "30". Otherwise it counts screen pages of this pagination.
        if (book.getIsFromLib2()){
            progress.setMax(book.getPages());
            totalPages.setText("" + book.getPages());
            currentProgress.setText("" + (currentPageLib2 + 1));
            progress.setProgress(currentPageLib2 + 1);
        }else {
            progress.setMax(pages.size());
            totalPages.setText("" + pages.size());
            currentProgress.setText("" + (this.currentPage + 1));
            progress.setProgress(this.currentPage + 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        executorService = Executors.newFixedThreadPool(5);

        if (getArguments() != null) {
            book = Book.parseJson(getArguments().getString("book"));
            String bookmarkString = getArguments().getString("bookmark");
            if(bookmarkString != null) {
                this.bookmark = Bookmark.parseJson(bookmarkString);
                // Bookmark pages count from one, so a bookmark for page 7 gives index 6. For
                // getIsFromLib2 books that number is a source page, so it moves to currentPageLib2
                // and the screen page restarts at 0.
                currentPage = bookmark.getPage() - 1;
                currentCutIndex = this.bookmark.getBookmarkStartIndex();
                if (book.getIsFromLib2()){
                    currentPageLib2 = currentPage;
                    currentPage = 0;
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A saved state means the view is being rebuilt, so pagination will use the live position
        // instead of the argument bookmark.
        onStart = true;
        if (savedInstanceState != null) {
            onStart = false;
        }

        View view = inflater.inflate(R.layout.reading_curl_fragment, null);

        bgImg = view.findViewById(R.id.reading_bg);

       

            /*
         *  Prepare page flipper
         */
        RelativeLayout rlFlipper = view.findViewById(R.id.flippager);
         // The flip view is built in code and added to the flippager container instead of being
         // inflated with the layout.
         mPageFlipView=new PageFlipView(getContext());
        //add view to the main layout
        rlFlipper.addView(mPageFlipView);
        //get a references to the gesture detector
        mGestureDetector = new GestureDetector(getContext(),this);
        //catch the onTouch event
        mPageFlipView.setOnTouchListener(new View.OnTouchListener() {
            // Finger-up goes straight to the flip view so it can finish or cancel the turn. Every
            // other event goes to the gesture detector, whose onDown and onScroll pass the finger
            // position on.
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                //if finger is lifted from the screen
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    //let the manager know about the finger up event
                    mPageFlipView.onFingerUp(event.getX(), event.getY());
                }
                else
                {
                    //send the event for the gesture detector
                    return mGestureDetector.onTouchEvent(event);
                }
                return true;
            }
        });


        progress = view.findViewById(R.id.seekBar);
        currentProgress = view.findViewById(R.id.current_page);

        totalPages = view.findViewById(R.id.total_pages);
        textView = view.findViewById(R.id.book_text);

        
        // Must come after the views are looked up, because updateInterface styles bgImg, textView
        // and the page labels.
        checkPermissions();

        return view;
    }

    /**
     * Permissions
     */
    protected void checkPermissions() {
        // On Q and above, styling and loading start at once. Below Q, a missing permission leads
        // to a rationale dialog, whose OK button asks for the permission, or to a direct request;
        // the answer comes back in onRequestPermissionsResult. Choosing the neutral button in the
        // rationale dialog leaves the interface unstyled and nothing loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // No storage permission request on Android Q and above

            updateInterface();
            return;
        }

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle("Предупреждение")
                        .setMessage("Приложение использует разрешение записи и чтения файлов для того, чтобы кешировать данные на устройстве. Без данного разрешения вы не сможете пользоваться приложением.")
                        .setNegativeButton("OK", (dialog1, which) -> {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_WRITE_DATA_PERMISSION);
                        })
                        .setNeutralButton("Отклонить", null)
                        .create();
                dialog.show();
            }
            else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_DATA_PERMISSION);
            }
        }
        else {
            // Permission has already been granted
            updateInterface();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the write request code is handled. A grant continues with updateInterface; a denial
        // or a cancelled request, which leaves the result array empty, only shows a warning and
        // loads nothing.
        switch (requestCode) {
            case REQUEST_WRITE_DATA_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    updateInterface();
                } else {
                    // permission denied: warn the user
                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setTitle("Предупреждение")
                            .setMessage("В приложении будет работать только поиск")
                            .create();
                    dialog.show();
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        // Clearing the pagination makes getQuote return null after destruction.
        mPagination = null;
        executorService.shutdown();
        super.onDestroy();
    }

    public Book getBook() {
        return book;
    }

    /**
     * Returns null when there is nothing to quote or the format is unsupported. Screen page p
     * starts at cut index p-1, so page 3 uses entry 2 and the first page uses 0. For getIsFromLib2
     * books the stored page is the one-based source page; for other books it is the one-based
     * screen page that the flip view reports.
     */
    public Bookmark getBookmark() {
        String quote = getQuote();

        if (quote == null || mPagination.isUnsupportedFormat()){
            return null;
        }
        // Reads the page from the flip view, not from the currentPage field, so the page actually
        // on screen is saved.
        int currentPage = mPageFlipView.getCurrentPage();
        Long startIndex = 0L;
        if (currentPage != 0) {
            startIndex = mPagination.getCutIndexes().get(currentPage - 1);
        }

        if (book.getIsFromLib2()){
            return new Bookmark(book, quote, currentPageLib2+1, startIndex);
        }


        return new Bookmark(book, quote, ++currentPage, startIndex);
    }

    public int getPage() {
        return currentPage;
    }

    /**
     * Returns the text of the current screen page, capped at 100 characters plus an ellipsis; a
     * 250-character page yields its first 100 characters and "...".
     */
    public String getQuote() {
        if (mPagination == null) {
            return null;
        }

        String page = "" + mPagination.get(currentPage);

        if (page.length() > 100) return page.substring(0, 100) + "...";
        return page;
    }

    /**
     * The toast is posted through mHandler so that worker threads can call this method. If showing
     * the toast throws, for example after the fragment has detached, the exception is printed and
     * swallowed.
     */
    void showError(final String err_str){

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getContext(), err_str, Toast.LENGTH_LONG).show();
                } catch (Exception e) {e.printStackTrace();}
            }
        });
    }

    /**
     * Builds the background job for ShowNotes. It fetches notes.php for the book id from love_host
     * or ereading_host, depending on getIsFromLib2, and writes the result to the dialog through
     * mHandler. Any failure, including a missing element, shows a toast and dismisses the dialog.
     */
    Runnable getNotes(AlertDialog pd) {

        return () -> {
            try {

                String search_link;
                if (book.getIsFromLib2()){
                    search_link = util.love_host + "/notes.php?id=" +book.getId();
                }else {
                    search_link = util.ereading_host + "/notes.php?id=" +book.getId();
                }
                Log.i("***NOTES","URL:"+search_link);

                Connection.Response response = Jsoup.connect(search_link).timeout(20000).method(Connection.Method.GET).execute();

                if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                    showError("Ошибка соединения");
                    return;
                }

                response.body();
                Document doc = response.parse();

                // Reads the paragraphs of the second child of the first letter_nav_bg element. If
                // that class is absent, first() returns null and the chain throws into the catch
                // below.
                Elements res = doc.getElementsByClass("letter_nav_bg").first().child(1).select("p");
                // Paragraphs are read in pairs. An even index opens a note with a tab and a
                // period; an odd index closes it with a blank line. The size()-1 bound skips the
                // last paragraph, so p0 to p4 give "\tp0.\t" "p1\n\n" "\tp2.\t" "p3\n\n".
                str_notes = "";
                Element item;

                for (int i = 0; i < res.size()-1; i++) {
                    item = res.get(i);
                    if (i % 2 == 0) {
                        str_notes = str_notes + "\t" + item.text() + ".\t";

                    } else {
                        str_notes = str_notes + item.text() + "\n\n";
                    }
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pd.setMessage(str_notes);
                    }
                });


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
        };
    }



    /**
     * Shows the dialog at once with a loading message. It then either reuses the cached notes or
     * submits the fetch to the fragment's own pool, which later replaces the message or closes the
     * dialog.
     */
    public void ShowNotes() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Примечания");
        builder.setMessage("Загрузка...");


        builder.setPositiveButton("Закрыть", (dialog, which) -> {
            dialog.dismiss();
        });


        AlertDialog dialog = builder.create();
        dialog.show();
        if(str_notes.length()==0)
            executorService.submit(getNotes(dialog));
        else
            dialog.setMessage(str_notes);






    }


    /**
     * The typed number counts from one and becomes a zero-based index. Text that fails to parse
     * becomes 99999, so the clamp below sends it to the last page.
     */
    public void goToPage() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.go_to_page_layout, null);
        EditText page = view.findViewById(R.id.go_to_page);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.go_to_page)
                .setView(view)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Перейти", (dialog1, which) -> {
                    if (page.getText().toString().length() == 0) return;
                    Integer pageIndex = 0;
                    try {
                        pageIndex = Integer.parseInt(page.getText().toString()) - 1;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        pageIndex = 99999;
                    }

                    if (pageIndex < 0) pageIndex = 0;
                    // Asking for the shown page (the source page for getIsFromLib2 books) does
                    // nothing.
                    if (pageIndex == (book.getIsFromLib2() ? currentPageLib2 : currentPage)) return;
                    // An index past the last screen page is clamped to it. For
                    // getIsFromLib2 books it is clamped to the last source page when it is past
                    // that one, so typing 40 for a 30-page source book gives index 29.
                    if (book.getIsFromLib2() ? pageIndex >= book.getPages() : pageIndex >= mPagination.size()) {
                        if (book.getIsFromLib2()){
                            pageIndex = book.getPages()-1;
                        }else {
                            pageIndex = mPagination.size()-1;
                        }

                    }


                    // Other books jump within the flip view. getIsFromLib2 books reset to screen
                    // page 0 and load the chosen source page through the JSON cache, downloading
                    // it if it is absent.
                    if (!book.getIsFromLib2()){
                        currentPage = pageIndex;
                        mPageFlipView.setCurrentPage(currentPage);
                    }else{
                        currentPage = 0;
                        currentPageLib2 = pageIndex;
                        initPaginationLib2(book.getBookJsonPath(), currentPageLib2);
                    }
                })
                .create();

        // Enables the positive button for non-negative numbers once the pagination and the book
        // exist. Unparsable text leaves the index at 0, so the button is still enabled and the
        // click handler then clamps 99999.
        page.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == 0) return;
                Integer pageIndex = 0;
                try {
                    pageIndex = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if(mPagination == null || book == null) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    return;
                }

                if(pageIndex < 0) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });

        dialog.show();
        // The dialog creates its buttons only when shown, so the button can be disabled only after
        // show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * For getIsFromLib2 books, turning stops on the last screen page of the last source page. On
     * the last screen page of an earlier source page, it loads the next source page and marks NEXT
     * so that page opens at its first screen page. Other books move one screen page and stop at
     * the last one.
     */
    public void nextPage() {
        if (book.getIsFromLib2()) {
            if (currentPageLib2 == book.getPages() - 1 && currentPage == mPagination.size() - 1) {
                return;
            }
            if (currentPage >= mPagination.size() - 1) {
                currentPageLib2 = currentPageLib2 + 1;
                currentAction = Action.NEXT;
                initPaginationLib2();
                return;
            }
        }else {
            if (currentPage == this.mPagination.size() - 1) {
                return;
            }

        }
        currentPage++;
        mPageFlipView.setCurrentPage(currentPage);

    }

    /**
     * Mirrors nextPage. Leaving the first screen page of a source page loads the previous one,
     * marked PREV, so the reader lands on its last screen page.
     */
    public void prevPage() {
        if (book.getIsFromLib2()){
            if (currentPageLib2==0 && currentPage==0){
                return;
            }
            if (currentPage==0){
                currentPageLib2 = currentPageLib2 - 1;
                currentAction = Action.PREV;
                initPaginationLib2();
                return;
            }
        }else {
            if (currentPage == 0) {
                return;
            }

        }

        currentPage--;
        mPageFlipView.setCurrentPage(currentPage);
    }

    /**
     * getIsFromLib2 books cannot be saved, and a book whose text path already exists is reported
     * as saved. Otherwise the downloaded temp.txt is renamed to the book's text path and, once it
     * is there, the book is added to the downloads list.
     */
    public void saveCurrentBook() {
        if(this.book.getIsFromLib2()) {
            Toast.makeText(getActivity(), "Книга доступна только для чтения. Приносим свои извинения", Toast.LENGTH_LONG).show();
            return;
        }

        if(new File(book.getBookTXTPath()).exists()) {
            Toast.makeText(getActivity(), "Книга сохранена", Toast.LENGTH_LONG).show();
            return;
        }

        File file = new File(Book.DOWNLOAD_PATH + "temp.txt");
        if (file.renameTo(new File(book.getBookTXTPath())))
            Tools.addToDownloads(getActivity(), book);
    }

    /**
     * Reads the text size, stored as a string with default 16, and the background index. A
     * non-numeric size throws NumberFormatException.
     */
    public void updateInterface() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Integer textSize = Integer.parseInt(preferences.getString(Preferences.TEXT_SIZE_KEY, "16"));
        Integer backgroundIndex = preferences.getInt(Preferences.LIST_BG_KEY, 0);

        // An index beyond the style enum falls back to the first style instead of throwing; the
        // font index below does the same.
        if (backgroundIndex >= Style.BackgroundStyle.values().length) backgroundIndex = 0;
        Style.BackgroundStyle bgStyle = Style.BackgroundStyle.values()[backgroundIndex];
        bgRes = bgStyle.getBgRes();

        bgImg.setImageResource(bgStyle.getBgRes());
        textView.setTextSize(textSize);


        Integer fontIndex = Integer.parseInt(preferences.getString(Preferences.FONT_TYPE, "0"));
        if(fontIndex >= Style.FontType.values().length) fontIndex = 0;
        Style.FontType fontType = Style.FontType.values()[fontIndex];

        textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), fontType.getPath()));
        textView.setTextColor(Color.parseColor(bgStyle.getTextColor()));
        // The invisible text view never draws, so the colour is copied into its paint, which the
        // page render uses, here.
        textView.getPaint().setColor(textView.getCurrentTextColor());


        currentProgress.setTextColor(Color.parseColor(bgStyle.getTextColor()));
        totalPages.setTextColor(Color.parseColor(bgStyle.getTextColor()));
        // The text view has no size until layout, so the page box is measured later by the
        // listener.
        setupTextParams();
    }
    /**
     * The listener removes itself on its first call, so each updateInterface starts one
     * measure-and-load pass.
     */
    private void setupTextParams() {
        // listen for layout changing (when text shown) and get text parameters
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeTextParams());
    }

    /**
     * Cancelling this alert leaves the reader through the activity's back handling.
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
     * Called when the flip view reports state 0. It records the screen page and its start offset,
     * which is 0 for page 0 and otherwise the previous cut index, asks MainActivity to show an ad,
     * and refreshes the label and bar with the same page numbering as fillPages.
     */
    private void updatePageInfo(int currentPage) {
        if (mPagination == null) return;
        try {
            ((MainActivity) getActivity()).showAD();
            this.currentPage = currentPage;
            currentCutIndex = currentPage == 0 ? 0L : mPagination.getCutIndexes().get(this.currentPage - 1);
            if (book.getIsFromLib2()) {
                currentProgress.setText("" + (currentPageLib2 + 1));
                progress.setProgress(currentPageLib2 + 1);
            } else {
                currentProgress.setText("" + (this.currentPage + 1));
                progress.setProgress(this.currentPage + 1);
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a host activity that is not a MainActivity, removes the
            // KEY_FG_CURL preference instead of updating the labels.
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.remove("KEY_FG_CURL");
            editor.commit();
        }
    }



    /**
     * Runs once after layout to turn the text view's geometry and paint into TextParams, then
     * chooses where the text comes from.
     */
    class ViewTreeTextParams implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            int width = textView.getWidth();
            int height = textView.getHeight();

            // negative dimensions: measure the view instead
            if(width < 0 || height < 0) {
                // A negative width or height means no layout size, so the view is measured without
                // constraints instead.
                textView.measure(0, 0);
                width = textView.getMeasuredWidth();
                height = textView.getMeasuredHeight();
            }
             // Takes twice the converted value of 4 off each dimension as margins; if the
             // conversion gives 8 pixels, 16 come off the width and 16 off the height.
             width -= (2 * (int) util.convertDpToPixel(getContext(), 4));
           height -= (2 * (int) util.convertDpToPixel(getContext(), 4));

            // Removing the listener stops later layout passes from starting the loading chain
            // again.
            textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            textParams = new TextParams(width, height,
                    textView.getLineHeight(),
                    textView.getPaint(),
                    textView.getLineSpacingMultiplier(),
                    textView.getLineSpacingExtra(),
                    textView.getIncludeFontPadding());

            mPageFlipView.setTextParams( textParams.paint,bgRes);
            // Order of sources: the saved book text, then the JSON page cache at currentPageLib2,
            // then an existing temp.txt (only on a rebuilt view), and otherwise a download into
            // temp.txt.
            if(new File(book.getBookTXTPath()).exists()) {
                initPagination(book.getBookTXTPath());
            }else if (new File(book.getBookJsonPath()).exists()){
                initPaginationLib2(book.getBookJsonPath(), currentPageLib2);
            } else if (!onStart && new File(Book.DOWNLOAD_PATH + "temp.txt").exists()) {
                initPagination(Book.DOWNLOAD_PATH + "temp.txt");
            } else {
                currentTask = new GetTextTask( Book.DOWNLOAD_PATH + "temp.txt").execute(((MainActivity) getActivity()).executorService);
            }
        }
    }

    /**
     * Fast path. If cut indexes were saved for this book at this width and height, the file is
     * paginated on the calling thread with no progress dialog. Without saved indexes, or on an
     * IOException, it falls back to PaginationTask, which computes the indexes and saves them.
     */
    private void initPagination(String path) {
        Log.i("***INIT PAGINATION","PATH:"+path);
        List<Double> savedCutIndexes = Tools.getCutIndexes(getActivity(), book, textParams.width, textParams.height);

        if(savedCutIndexes != null) {
            try {
                // A first open uses the argument bookmark. Later passes, such as after a restyle
                // or a rotation, build one from currentPage and currentCutIndex so the position
                // survives.
                Bookmark bookmark = onStart ? this.bookmark : new Bookmark(book, null, this.currentPage, currentCutIndex);
                mPagination = new Pagination(savedCutIndexes, new FileInputStream(new File(path)),
                        bookmark,
                        textParams.width, textParams.height, textParams.lineHeight,
                        textParams.paint,
                        textParams.lineSpacingMultiplier,
                        textParams.lineSpacingExtra,
                        textParams.includeFontPadding);

                if (mPagination.isUnsupportedFormat()) {
                    showIvalidFormatAlert();
                    return;
                }
                int newPageToLoad = mPagination.getCorrespondingPage();
                // Keeps a known nonzero page when its offset is 0 and the new pagination maps it
                // to page 0; for example, currentPage 5 with offset 0 opens page 5 instead of page
                // 0.
                if(currentPage != 0 && currentCutIndex != null && currentCutIndex == 0 && newPageToLoad == 0 ) {
                    newPageToLoad = currentPage;
                }

                fillPages(mPagination.getPages(), newPageToLoad);
                onStart = false;
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        currentTask = new PaginationTask(path).execute(((MainActivity) getActivity()).executorService);
    }

    /**
     * Looks up the one-based entry lib2CurrentPage+1 in the cache. A missing entry starts
     * GetTextTask with no path, which downloads that page and comes back here through
     * onPostExecute. Read or parse errors leave the text empty, and an empty string is still
     * paginated.
     */
    private void initPaginationLib2(String path, int lib2CurrentPage) {
        String text="";
        try {
            HashMap<Integer, JSONObject> bookJsonMap = getListFromJsonFile(path);
            JSONObject bookPageJson = bookJsonMap.get(lib2CurrentPage + 1);
            if (bookPageJson==null){
                currentPageLib2 = lib2CurrentPage;
                currentTask = new GetTextTask().execute(((MainActivity) getActivity()).executorService);
                return;
            }
            text = bookPageJson.getString("text");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        currentTask = new PaginationTask2( text).execute(((MainActivity) getActivity()).executorService);
    }

    /**
     * Shortcut used by nextPage and prevPage to reload the stored JSON path at currentPageLib2.
     */
    private void initPaginationLib2() {
       initPaginationLib2(book.getBookJsonPath(), currentPageLib2);
    }
    /**
     * Reads the cache: one JSON object per line in windows-1251, as getReadFromLoveread appends
     * them. The map is keyed by each object's "page", so a repeated page keeps the later line;
     * lines for pages 1, 2 and 2 give two entries, with the second page-2 text.
     */
    private HashMap<Integer, JSONObject> getListFromJsonFile(String path) throws IOException, JSONException {
        InputStream is = new FileInputStream(path);

        BufferedReader reader = null;
        JSONObject tempJson=null;
        int page;

        HashMap<Integer, JSONObject> bookJsonMap = new HashMap<Integer, JSONObject>();
        try {
            String charset = "windows-1251";
            reader = new BufferedReader(new InputStreamReader(is, charset));


            for (String line; (line = reader.readLine()) != null;) {
                tempJson = new JSONObject(line);
                page = tempJson.getInt("page");
                bookJsonMap.put(page, tempJson);
            }
        } finally {
            // The reader is closed even when a line fails to parse, and closing it also closes the
            // file stream.
            reader.close();
        }
        return bookJsonMap;
    }

    @Override
    public boolean onDown(MotionEvent e) {

        // Returning true makes the touch listener consume ACTION_DOWN, so the view keeps receiving
        // the move events of the gesture.
        mPageFlipView.onFingerDown(e.getX(), e.getY());
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Only the current finger position in e2 is forwarded; the flip view tracks the drag
        // itself.
        mPageFlipView.onFingerMove(e2.getX(), e2.getY());
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings are not handled; a turn completes through onFingerUp in the touch listener.
        return false;
    }

    /**
     * Downloads book text in the style of AsyncTask. execute runs onPreExecute on the caller's
     * thread, doInBackground on the executor, and onPostExecute through mHandler. The String
     * result is either a path, and its suffix picks the next step, or a message to show.
     */
    public class GetTextTask {
        private ProgressDialog loading;
        /**
         * Set when the loading dialog is cancelled and checked between downloaded chunks.
         */
        boolean isCancelled = false;
        String[] paths;

        GetTextTask(String... paths) {
            this.paths = paths;
        }

        /**
         * If the download folder cannot be created, it switches the static Book.DOWNLOAD_PATH to a
         * folder under the app's external files directory, which affects every later use of that
         * path. Books with a reading URL are fetched one source page at a time; other books
         * download the whole file to strings[0].
         */
        protected String doInBackground(String... strings) {
            try {
                // Если не смогли создать папку MyBookshelf,
                // попробуем вместо этого использовать Android/data/... папку
                File myBookShelf = new File(Book.DOWNLOAD_PATH);
                if (!myBookShelf.isDirectory()) {
                    if (!myBookShelf.mkdir()) {
                        Book.DOWNLOAD_PATH = getContext().getExternalFilesDir(null).getAbsolutePath() + "/MyBookshelf/";
                        new File(Book.DOWNLOAD_PATH).mkdir();
                    }
                }

                if (book.getReadingUrl() != null){
                    return getReadFromLoveread(book.getReadingUrl(), currentPageLib2);
                }

                // The link asks for a PDF when the target path ends with .pdf. When getSearchState
                // returns 1, it is replaced by the txt2.php link on ereading_host.
                String url = book.getDownloadLink(strings[0].endsWith(".pdf"));

                if (getSearchState() == 1) url = util.ereading_host + "/txt2.php?book=" +book.getId();

                Log.i("***LOAD","URL:"+url);
                URL bookURL = new URL(url);
                URLConnection connection = bookURL.openConnection();
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                int filesize = connection.getContentLength();
                // These content lengths, or a final URL on one specific host, abort by throwing;
                // the exception message becomes the result and is shown as an error.
                if (filesize == 169 || filesize == 0 || filesize == 403) {
                    throw new Exception("mine " + filesize);
                }
                if(connection.getURL().toString().contains("litres.ru")) {
                    throw new LitresException();
                }
                int resp = ((HttpURLConnection) connection).getResponseCode();
                // Forbidden and unauthorized responses return explanatory text instead of a path.
                // Having no file suffix, it ends in onPostExecute's error dialog and in the text
                // view.
                if (HttpURLConnection.HTTP_FORBIDDEN == resp) {
                    return book.getTitle() + "\n\n" +
                            "451 Доступ закрыт по юридическим причинам" + "\n\n" +
                            "Текст книги \"" + book.getTitle() + "\" автора " +
                            book.getAuthor().getName() + " закрыт по требованию органов государственной власти " +
                            "или по требованию правообладателя.\n\n" +
                            "P.S. Код ошибки 451 был предложен компанией Google. " +
                            "В описании этого HTTP кода выражена благодарность Рею Брэдбери, намекая на его произведение 451° по Фаренгейту.";
                }

                if (HttpURLConnection.HTTP_UNAUTHORIZED == resp) {
                    return book.getTitle() + "\n\n" +
                            "Текст книги \"" + book.getTitle() + "\" автора " +
                            book.getAuthor().getName() + " закрыт по причине ее эротического содержания.";
                }

                InputStream input = connection.getInputStream();
                String path = strings[0];
                FileOutputStream output = new FileOutputStream(path);
                try {
                    byte[] data = new byte[1024];
                    int count;
                    // Copies in 1 KB chunks. A cancel deletes the partial file and returns
                    // "cancel". A failure while copying closes both streams, deletes the file and
                    // returns a message instead of a path.
                    while (-1 != (count = input.read(data))) {
                        if (isCancelled) {
                            new File(path).delete();
                            input.close();
                            output.close();
                            return "cancel";
                        }
                        output.write(data, 0, count);
                    }
                    input.close();
                    output.close();
                } catch (Exception e) {
                    input.close();
                    output.close();
                    e.printStackTrace();
                    new File(path).delete();
                    return "Не получается закешировать текст книги. Проверьте интернет соединение. " + e.getMessage();
                }
                long time = System.currentTimeMillis();
                return path;
            } catch (FileNotFoundException fe) {
                fe.printStackTrace();
                return "Файл не найден, либо найденный формат не поддерживается";
            } catch (UnknownHostException ue) {
                return "Проверьте свое интернет-соединение и попробуйте еще раз";
            } catch (Exception e) {
                e.printStackTrace();
                return e.getMessage();
            }
        }

        /**
         * onPreExecute must run on the main thread, because it creates and shows a dialog before
         * the background work starts.
         */
        public GetTextTask execute(ExecutorService executorService) {
            onPreExecute();
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    final String result = doInBackground(paths);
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
         * For getIsFromLib2 books the dialog cannot be cancelled. For other books, cancelling
         * flags the download loop and leaves the reader.
         */
        protected void onPreExecute() {
            loading = new ProgressDialog(getActivity());
            loading.setMessage("Loading...");
            if (book.getIsFromLib2()){
                loading.setCancelable(false);
            }
            loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isCancelled = true;
                    getActivity().onBackPressed();
                }
            });
            loading.show();
        }

        /**
         * Returns 1 when KEY_FG_ERIDING is true or has never been stored, and 0 otherwise.
         */
        int getSearchState() {
            SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean fg_eReading = preferences.getBoolean(util.KEY_FG_ERIDING, true);
            return fg_eReading?1:0;
        }


        /**
         * Fetches source page pageIndex+1 by appending "&p=" to the link, and collects the
         * paragraphs and headings of the reading block. If none are found, it throws
         * JSONException, and doInBackground returns that message.
         */
        private String getReadFromLoveread(String search_link, int pageIndex) throws IOException, JSONException {
            String charset = "windows-1251";
            String textFromWeb;
            int this_page = pageIndex+1;
            Document doc = Jsoup.connect(search_link+"&p="+this_page).timeout(15000).get();
            Elements res = doc.select(".tb_read_book .MsoNormal p, .tb_read_book .MsoNormal .take_h1");

            String href_title="";
            String text="";

            if (res.size() == 0) {
                throw new JSONException("Book text was not found");
            }

            // When the page count is still 0, it takes the second-to-last navigation item as the
            // total; navigation "1 2 3 30 next" gives 30.
            if (book.getPages()==0){
                Elements pageNum = doc.select(".navigation a, .navigation span");
                if (!pageNum.isEmpty()){
                    book.setPages(Integer.parseInt(pageNum.get(pageNum.size()-2).text()));
                }
            }

            for(int i=0; i<res.size(); i++){
                Elements aTags = res.get(i).select("a");
                for(int j=0; j<aTags.size(); j++){
                    href_title = aTags.get(j).attr("title");
                    // Each link is replaced by its title in brackets, so a link titled "Note 1"
                    // becomes "[Note 1]" in the text.
                    aTags.get(j).after("["+href_title+"]");
                    aTags.get(j).remove();

                }
                textFromWeb = res.get(i).text().trim();
                // Blank paragraphs are skipped. The rest are joined with blank lines, with none
                // added after the last element.
                if (textFromWeb.length()==0){
                    continue;
                }
                text += textFromWeb;
                if (i<res.size()-1){
                    text +="\n\n";
                }
            }
            // Opened in append mode, once the page is read, so each fetched page adds one line to
            // the cache that getListFromJsonFile reads back.
            Writer outputWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(book.getBookJsonPath(),true), charset));
            // Stores the page as {bookId, page, text} on one line, then returns the cache path so
            // onPostExecute paginates it through initPaginationLib2.
            JSONObject newBookPageJson = new JSONObject();
            newBookPageJson.put("bookId", book.getId());
            newBookPageJson.put("page", this_page);
            newBookPageJson.put("text", text);
            outputWriter.append(newBookPageJson.toString()+"\n");

            outputWriter.flush();
            outputWriter.close();
            return book.getBookJsonPath();
        }

        protected void onPostExecute(String path) {
            // Does nothing once the fragment has detached, for example after a cancel has pressed
            // back.
            if(getActivity() == null) return;
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
                loading = null;
            }
            // No result: show a connection error
            if(path == null) {
                try {
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setMessage("Ошибка подключения. Проверьте свое интернет соединение.")
                            .create();
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            getActivity().onBackPressed();
                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            // Opens a PDF in an external viewer, then turns the result into a message. That
            // message has no text suffix, so it falls through to the error dialog.
            if (path.endsWith(".pdf")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(path)), "application/pdf");
                try
                {
                    getActivity().startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(getActivity(), "PDF reader is not installed", Toast.LENGTH_LONG).show();
                }
                path = "Неподдерживаемый формат для чтения файла (.pdf), файл будет открыт через любой установленный pdf reader.";
            }
            // Cached pages and downloaded text are read as windows-1251 before pagination
            // continues.
            if (path.endsWith(".json")) {
                book.setEncoding(Book.Encoding.WINDOWS_1251);
                initPaginationLib2(path, currentPageLib2);
                return;
            } else if(path.endsWith(".txt")){
                book.setEncoding(Book.Encoding.WINDOWS_1251);
                initPagination(path); return;
            } else if(getActivity() != null && path != null) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setMessage(path)
                        .setTitle("Ошибка")
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                getActivity().onBackPressed();
                            }
                        })
                        .create();
                dialog.show();

            }

            // Reached only for results that are not .json or .txt, so the message also appears in
            // the text view.
            textView.setText(path);
        }

    }

    /**
     * Pagination task with progress dialog
     */
    public class PaginationTask {
        /**
         * execute passes the stored path to doInBackground as strings[0].
         */
        PaginationTask(String... filepath) {
            this.filepath = filepath;
        }
        String[] filepath;
        boolean isCancelled = false;
        private ProgressDialog loading;

        /**
         * Paginates the whole file on a worker thread and assigns mPagination directly. It picks
         * the bookmark the same way initPagination does. Any exception returns false.
         */
        protected Boolean doInBackground(String... strings) {
            try {
                Bookmark bookmark = onStart ? ReadingCurlFragment.this.bookmark : new Bookmark(book, null, currentPage, currentCutIndex);
                mPagination = new Pagination(new FileInputStream(strings[0]),
                  bookmark,
                        textParams.width, textParams.height, textParams.lineHeight,
                        textParams.paint,
                        textParams.lineSpacingMultiplier,
                        textParams.lineSpacingExtra,
                        textParams.includeFontPadding);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        public PaginationTask execute(ExecutorService executorService) {
            onPreExecute();
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    final Boolean result = doInBackground(filepath);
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

        protected void onPreExecute() {
            loading = new ProgressDialog(getActivity());
            loading.setMessage("Подготовка страниц...");
            loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (getActivity() != null) getActivity().onBackPressed();
                }
            });
            loading.show();
        }

        /**
         * It closes the progress dialog; on success it checks the format and fills the pages at the
         * bookmark's page. On a first open with an argument bookmark, it records a bookmark for
         * the page it landed on.
         */
        protected void onPostExecute(Boolean result) {
            // Does nothing once the fragment has detached, for example after a cancel has pressed
            // back.
            if(getActivity() == null) return;
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
                loading = null;
            }
            if (!result) {
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle("Ошибка")
                        .setMessage("Проиошла ошибка приподсчете страниц. Попробуйте открыть книгу заново")
                        .create();
                dialog.show();
                return;
            }

            if (mPagination.isUnsupportedFormat()) {
                showIvalidFormatAlert();
                return;
            }
            fillPages(mPagination.getPages(), mPagination.getCorrespondingPage());
            if(ReadingCurlFragment.this.onStart && ReadingCurlFragment.this.bookmark != null) {
                Tools.addToBookmarks(getActivity(), getBookmark());
            }
            ReadingCurlFragment.this.onStart = false;
            // Saves the cut indexes keyed by width and height, so the next open at the same size
            // takes initPagination's fast path.
            Tools.saveCutIndexes(getActivity(), book, mPagination.getCutIndexes(), textParams.width, textParams.height);
            Tools.getCutIndexes(getActivity(), book, textParams.width, textParams.height);
        }
    }

    /**
     * Paginates one source page's text held in memory instead of reading a file; it is used only
     * for getIsFromLib2 books.
     */
    public class PaginationTask2 {
        PaginationTask2(String... text) {
            this.text = text;
        }
        String[] text;
        boolean isCancelled = false;
        private ProgressDialog loading;
        private Bookmark bm;

        protected Boolean doInBackground(String... strings) {
            // Outside the first open, the bookmark carries the zero-based currentPageLib2 as its
            // page.
            bm = onStart ? ReadingCurlFragment.this.bookmark : new Bookmark(book, null, ReadingCurlFragment.this.currentPageLib2, currentCutIndex);
            mPagination = new Pagination(strings[0],
                    bm,
                    textParams.width, textParams.height, textParams.lineHeight,
                    textParams.paint,
                    textParams.lineSpacingMultiplier,
                    textParams.lineSpacingExtra,
                    textParams.includeFontPadding);

            // The result is always null; onPostExecute checks mPagination instead.
            return null;
        }

        public PaginationTask2 execute(ExecutorService executorService) {
            onPreExecute();
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    final Boolean result = doInBackground(text);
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

        /**
         * Errors from dismissing the dialog are printed, and the field is cleared either way.
         * Nothing is filled while mPagination is null.
         */
        protected void onPostExecute(Boolean result) {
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
            if (mPagination == null) {
                return;
            }
            if (onStart){
                // On the first open, the bookmark's position is used only when its source page
                // matches the one loaded. A bookmark for page 5 with currentPageLib2 4 gives its
                // matching screen page; any other pairing starts at screen page 0.
                fillPages(mPagination.getPages(), (bm==null || (bm!=null && bm.getPage()-1!=currentPageLib2))?0:mPagination.getCorrespondingPage());
                onStart = false;
            }
            else {
                if (currentAction!=null){
                    // After NEXT the new source page opens at screen page 0, and after PREV at its
                    // last screen page. goToPage leaves the action null and has already set
                    // currentPage to 0.
                    currentPage = (currentAction==Action.PREV)?mPagination.size()-1:0;
                    currentAction = null;
                }
                fillPages(mPagination.getPages(), currentPage);
            }
        }
    }
}
