/*
 * Keeps the reader's favorites, downloads, bookmarks and cached text-cut indexes in separate
 * private SharedPreferences files, each named by the package name plus a suffix, with entries
 * keyed by a prefix and a book id. Books and bookmarks are stored as JSON strings from their
 * getJsonString methods and read back through their parseJson methods. Cut indexes are stored as
 * Gson JSON arrays. Every write builds one editor and ends with a synchronous commit. The
 * cut-cache key also folds in display settings from the default preferences, and recountCutIndexes
 * wipes that cache once, guarded by a flag in a separate file.
 */
package com.stack.booklib2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class Tools {
    /**
     * File-name suffixes appended to the package name; each selects its own preferences file, so
     * the same book id can sit in several lists without key clashes.
     */
    static String BOOKMARKS_PREF = ":Bookmarks";
    static String FAVORITES_PREF = ":Favorites";
    static String DOWNLOADS_PREF = ":Downloads";
    private static String BOOK_CUT_PREFS = ":BookCut";

    /**
     * Key prefixes within those files; joined with a book id they give one entry per book per
     * list, e.g. "favs_42".
     */
    private static String BOOKMARKS_PREFIX = "book_";
    private static String FAVORITES_PREFIX = "favs_";
    private static String DOWNLOADS_PREFIX = "saved_";
    private static String BOOK_CUT_PREFIX = "cut_";

    /**
     * Reads every entry in the favorites file and parses each string value as a Book. The result
     * is empty when nothing is stored, and its order follows the map returned by getAll, which the
     * code does not sort.
     */
    public static ArrayList<Object> getFavorites(Context cnt) {
        final SharedPreferences favsPrefs = cnt.getSharedPreferences(cnt.getPackageName() + FAVORITES_PREF, Context.MODE_PRIVATE);
        Set<String> favsSet = favsPrefs.getAll().keySet();

        ArrayList<Object> favsBooks = new ArrayList<Object>();
        for (String key: favsSet) {
            String value = favsPrefs.getString(key, null);
            if (value!=null) {
                favsBooks.add(Book.parseJson(value));
            }
        }

        return favsBooks;
    }

    /**
     * Same scan as getFavorites, over the downloads file.
     */
    public static ArrayList<Object> getDownloads(Context cnt) {
        final SharedPreferences downloadsPrefs = cnt.getSharedPreferences(cnt.getPackageName() + DOWNLOADS_PREF, Context.MODE_PRIVATE);
        Set<String> downloadedSet = downloadsPrefs.getAll().keySet();

        ArrayList<Object> downloadedBooks = new ArrayList<Object>();
        for (String key: downloadedSet) {
            String value = downloadsPrefs.getString(key, null);
            if (value!=null) {
                downloadedBooks.add(Book.parseJson(value));
            }
        }

        return downloadedBooks;
    }

    /**
     * Same scan over the bookmarks file, parsed as Bookmark objects; there is one per book, since
     * keys hold only the book id.
     */
    public static ArrayList<Bookmark> getBookmarks(Context cnt) {
        final SharedPreferences bookmarksPrefs = cnt.getSharedPreferences(cnt.getPackageName() + BOOKMARKS_PREF, Context.MODE_PRIVATE);
        Set<String> bookmarksSet = bookmarksPrefs.getAll().keySet();

        ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
        for (String key: bookmarksSet) {
            String value = bookmarksPrefs.getString(key, null);
            if (value!=null) {
                bookmarks.add(Bookmark.parseJson(value));
            }
        }

        return bookmarks;
    }

    /**
     * Checks presence only; the stored JSON is not read.
     */
    public static boolean isFavorite(Context cnt, Book book) {
        final SharedPreferences favsPrefs = cnt.getSharedPreferences(cnt.getPackageName() + FAVORITES_PREF, Context.MODE_PRIVATE);
        return favsPrefs.contains(FAVORITES_PREFIX + book.getId());
    }

    public static void addToFavorites(Context cnt, Book book) {
        SharedPreferences favsPrefs = cnt.getSharedPreferences(cnt.getPackageName() + FAVORITES_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor favsEditor = favsPrefs.edit();
        // The key depends only on the id, so adding a book that is already a favorite replaces its
        // stored JSON rather than adding a second entry.
        if (favsPrefs.contains(FAVORITES_PREFIX + book.getId())) {
            favsEditor.remove(FAVORITES_PREFIX + book.getId());
        }

        try {
            favsEditor.putString(FAVORITES_PREFIX + book.getId(), book.getJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        favsEditor.commit();
    }

    public static void removeFromFavorites(Context cnt, Long id) {
        final SharedPreferences favsPrefs = cnt.getSharedPreferences(cnt.getPackageName() + FAVORITES_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = favsPrefs.edit();
        // An id with no entry leaves the file unchanged.
        editor.remove(FAVORITES_PREFIX + id);
        editor.commit();
    }

    public static void addToBookmarks(Context cnt, Bookmark bookmark) {
        final SharedPreferences bookmarkPrefs = cnt.getSharedPreferences(cnt.getPackageName() + BOOKMARKS_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor bookmarkEditor = bookmarkPrefs.edit();
        if (bookmarkPrefs.contains(BOOKMARKS_PREFIX + bookmark.getBook().getId())) {
            bookmarkEditor.remove(BOOKMARKS_PREFIX + bookmark.getBook().getId());
        }

        // Stamps the passed bookmark with the save time before serializing, so the stored JSON
        // carries it and BookmarksAdapter can show the date; the caller's object is changed too.
        bookmark.tm = System.currentTimeMillis();

        bookmarkEditor.putString(BOOKMARKS_PREFIX + bookmark.getBook().getId(), bookmark.getJsonString());
        bookmarkEditor.commit();
    }

    public static Bookmark getBookmark(Context cnt, Long id) {
        final SharedPreferences bookmarkPrefs = cnt.getSharedPreferences(cnt.getPackageName() + BOOKMARKS_PREF, Context.MODE_PRIVATE);
        // Returns null when the book has no bookmark; otherwise parses the stored JSON.
        if (bookmarkPrefs.contains(BOOKMARKS_PREFIX + id)) {
            return Bookmark.parseJson(bookmarkPrefs.getString(BOOKMARKS_PREFIX + id, null));
        } else {
            return null;
        }
    }

    public static void removeFromBookmarks(Context cnt, Long id) {
        final SharedPreferences bookmarkPrefs = cnt.getSharedPreferences(cnt.getPackageName() + BOOKMARKS_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = bookmarkPrefs.edit();
        editor.remove(BOOKMARKS_PREFIX + id);
        editor.commit();
    }

    public static void removeFromDownloads(Context cnt, Long id) {
        SharedPreferences downloadsPrefs = cnt.getSharedPreferences(cnt.getPackageName() + DOWNLOADS_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor downloadsEditor = downloadsPrefs.edit();
        downloadsEditor.remove(DOWNLOADS_PREFIX + id);
        downloadsEditor.commit();
    }

    public static void addToDownloads(Context cnt, Book book) {
        SharedPreferences downloadsPrefs = cnt.getSharedPreferences(cnt.getPackageName() + DOWNLOADS_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor downloadsEditor = downloadsPrefs.edit();
        // As in addToFavorites, re-adding replaces the entry, and a serialization failure leaves
        // the book with no downloads entry.
        if (downloadsPrefs.contains(DOWNLOADS_PREFIX + book.getId())) {
            downloadsEditor.remove(DOWNLOADS_PREFIX + book.getId());
        }

        try {
            downloadsEditor.putString(DOWNLOADS_PREFIX + book.getId(), book.getJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        downloadsEditor.commit();
    }

    /**
     * The key ties cached cut indexes to the book, the stored font type and text size settings,
     * the font size and the effective width, e.g. "cut_42_0_16_18_720"; a change in any of these
     * misses the cache and forces a recount.
     */
    private static String getCutIndexesKey(Context context, Long bookId, int fontSize, int effectiveWidth) {
        // Font type and text size come from the app's default preferences, with "0" and "16" used
        // when unset, so changing either setting alone changes the key.
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        return BOOK_CUT_PREFIX + bookId + "_" + sPref.getString(Preferences.FONT_TYPE, "0") + "_" + sPref.getString(Preferences.TEXT_SIZE_KEY, "16") + "_" + fontSize + "_" + effectiveWidth;
    }

    public static List getCutIndexes(Context context, Book book, int fontSize, int effectiveWidth) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + BOOK_CUT_PREFS, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // Returns null on a cache miss. On a hit, Gson parses the string into a raw List whose
        // numbers come back as Double, not the Long values saveCutIndexes wrote, so callers must
        // convert.
        String listStr = prefs.getString(getCutIndexesKey(context, book.getId(), fontSize, effectiveWidth), null);

        if (listStr!=null) {
            return gson.fromJson(listStr, List.class);
        } else {
            return null;
        }
    }

    /**
     * Overwrites any list cached under the same book, settings, font size and width.
     */
    public static void saveCutIndexes(Context context, Book book, List<Long> indexes, int fontSize, int effectiveWidth) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + BOOK_CUT_PREFS, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        Gson gson = new Gson();

        String indexesArrayList = gson.toJson(indexes);

        editor.putString(getCutIndexesKey(context, book.getId(), fontSize, effectiveWidth), indexesArrayList);

        editor.commit();
    }

    /**
     * Removes only the entry for this exact combination; entries for other sizes or widths of the
     * same book remain.
     */
    public static void removeFromCutIndexes(Context context, Long bookId, int fontSize, int effectiveWidth) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + BOOK_CUT_PREFS, Context.MODE_PRIVATE);

        String key = getCutIndexesKey(context, bookId, fontSize, effectiveWidth);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    public static void removeAllCutIndexes(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + BOOK_CUT_PREFS, Context.MODE_PRIVATE);

        String key;
        SharedPreferences.Editor editor = prefs.edit();
        // Stages a removal for every key in the cut file and commits them together, emptying the
        // whole cache.
        for (Iterator<String> it = prefs.getAll().keySet().iterator(); it.hasNext();) {
            key = it.next();
            editor.remove(key);
        }
        editor.commit();
    }

    /**
     * True only when the book already has a stored bookmark on the same page whose start index is
     * non-null and equal to the given one; a missing entry gives false.
     */
    public static boolean bookmarkExist(Context context, Long bookId, Bookmark bookmark) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + BOOKMARKS_PREF, Context.MODE_PRIVATE);

        if (prefs.contains(BOOKMARKS_PREFIX + bookId)) {
            Bookmark tmp = Bookmark.parseJson(prefs.getString(BOOKMARKS_PREFIX + bookId, null));

            if (tmp.getPage()==bookmark.getPage() && tmp.getBookmarkStartIndex()!=null && tmp.getBookmarkStartIndex().equals(bookmark.getBookmarkStartIndex())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs the full cache wipe once. The flag defaults to true, so the first call on a fresh
     * install clears all cut indexes and stores false. Later calls do nothing while that flag
     * stays false in the "_UPDATE" file.
     */
    public static void recountCutIndexes(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_UPDATE", Context.MODE_PRIVATE);
        if (prefs.getBoolean("recount_cut_indexes", true)) {
            removeAllCutIndexes(context);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("recount_cut_indexes", false);
            editor.commit();
        }
    }
}
