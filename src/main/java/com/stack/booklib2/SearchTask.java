/*
 * Runs one catalogue query off the main thread and hands non-empty results to MainActivity. The
 * query state lives in SearchTaskData, which Gson writes to and reads from JSON, so a search and
 * the paging details learned from its results can be saved and rebuilt. execute shows a progress
 * dialog on the calling thread, runs doInBackground on the given executor and posts onPostExecute
 * back through mHandler. There, errors and empty results become dialogs, and found results first
 * have their letters, page count and title copied from the Api into the data.
 */
package com.stack.booklib2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class SearchTask {
    /**
     * Every field here goes into the JSON from getJsonString. letters, pageNumbers and title are
     * set only after a search that returns results.
     */
    private class SearchTaskData {
        String link;
        SearchType searchType;
        /**
         * The page number used by category and keyword searches; it starts at 1.
         */
        Integer offset = 1;
        ArrayList<String> letters;
        Integer pageNumbers;
        String title;
        String request;
    }

    private SearchTaskData data = new SearchTaskData();

    public enum SearchType {
        BOOK_KEYWORD, ALPHABET_SEARCH, CATEGORY_SEARCH, AUTHOR_SEARCH, BOOKS_RAITING, AUTHORS_RAITING, RECENT_BOOKS
    }

    /**
     * Set by the progress dialog's cancel listener. The search keeps running, and only its result
     * is dropped.
     */
    boolean isCanceled = false;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the task. That thread, normally the main thread, is where onPostExecute runs.
     */
    Handler mHandler = new Handler();

    private Context context;
    private Api api;
    private ProgressDialog loading;
    private String errorMessage;

    public SearchTask(Context context, SearchType searchType, String link) {
        this.context = context;
        data.searchType = searchType;
        data.link = link;
    }

    public SearchTask(Context context, SearchType searchType, String link, String request) {
        this(context, searchType, link);
        data.request = request;
        Log.i("***SEARCH", "LINK:" + link + " REQ:" + request);
    }

    /**
     * Rebuilds a task from getJsonString output through the private constructor, which sets only
     * the data.
     */
    public static SearchTask parseJson(String json) {
        final Gson gson = new Gson();
        final SearchTaskData d = gson.fromJson(json, SearchTaskData.class);
        return new SearchTask(d);
    }

    private SearchTask(SearchTaskData d) {
        this.data = d;
    }

    /**
     * Picks the Api call by search type and runs on the executor thread. A type without a branch
     * falls through to null, which onPostExecute reports as a connection error.
     */
    protected ArrayList<Object> doInBackground() {
        api = new Api(context);
        try {
            if (SearchType.ALPHABET_SEARCH == data.searchType) {
                return api.startAlphabetSearch(data.link);
            } else if (SearchType.CATEGORY_SEARCH == data.searchType) {
                // With offset 3, the request becomes link plus "&page=3".
                return api.startBooksInfoSearch(data.link + "&page=" + data.offset);
            } else if (SearchType.AUTHOR_SEARCH == data.searchType) {
                return api.searchByAuthor(data.link);
            } else if (SearchType.BOOK_KEYWORD == data.searchType) {
                // The keyword is URL-encoded as windows-1251. An encoding failure is an
                // IOException, so it lands in the catch below.
                String encodedReq = URLEncoder.encode(data.request, "windows-1251");
                return api.searchByKeyword(encodedReq, data.offset);
            } else if (SearchType.BOOKS_RAITING == data.searchType) {
                return api.startBooksInfoSearch(util.ereading_host + "/top_books.php");
            } else if (SearchType.RECENT_BOOKS == data.searchType) {
                return api.startBooksInfoSearch(util.ereading_host + "/recent_books.php");
            } else if (SearchType.AUTHORS_RAITING == data.searchType) {
                return api.getAuthorsRaiting(util.ereading_host + "/top_authors.php");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An unknown host leaves errorMessage empty, so the dialog shows the connection error
            // text followed by ". " and nothing more. Other failures append their own message.
            if (e instanceof UnknownHostException) {
                errorMessage = "";
            } else {
                errorMessage = e.getMessage();
            }
            return null;
        }
        return null;
    }

    public void execute(final ExecutorService s) {
        // Runs on the caller's thread before the work is queued, so the dialog is already showing
        // when the search starts.
        onPreExecute();
        s.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Object> result = doInBackground();
                // The result goes back through mHandler, so the dialogs and the MainActivity call
                // run on the handler's thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
    }

    public Integer getCurrentPage() {
        return data.offset;
    }

    public String getJsonString() {
        Gson gson = new Gson();
        String json = gson.toJson(data);
        return json;
    }

    public ArrayList<String> getLetters() {
        return data.letters;
    }

    public String getLink() {
        return data.link;
    }

    public Integer getPagesNum() {
        return data.pageNumbers;
    }

    public String getRequest() {
        return data.request;
    }

    public SearchType getSearchType() {
        return data.searchType;
    }

    public String getTitle() {
        return data.title;
    }

    protected void onPostExecute(ArrayList<Object> results) {
        // The loading dialog is dismissed whatever the outcome, including after a cancel.
        if (loading != null && loading.isShowing()) {
            try {
                loading.dismiss();
                loading = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A search whose loading dialog was cancelled shows nothing.
        if (isCanceled) return;
        // null means an IOException or a search type with no branch.
        if (results == null) {
            try {
                AlertDialog a = new AlertDialog.Builder(context).setMessage(context.getString(R.string.error_connection) + ". " + errorMessage).create();
                a.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if (results.isEmpty()) {
            try {
                AlertDialog a = new AlertDialog.Builder(context).setMessage(context.getString(R.string.no_search_results)).create();
                a.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // Read from the same Api instance that ran the search, so these values describe this
        // result set and are kept in the data for later JSON.
        data.letters = api.getLetters();
        data.pageNumbers = api.getPagesNum();
        data.title = api.getTitle();

        ((MainActivity) context).showSearchResultsView(results, data.searchType);
    }

    void onPreExecute() {
        loading = new ProgressDialog(context);
        loading.setMessage("Loading...");
        loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isCanceled = true;
            }
        });
        loading.show();
    }


    /**
     * Sets the page for the next doInBackground; it does not rerun the search.
     */
    public void setCurrentPage(Integer offset) {
        this.data.offset = offset;
    }


}
