/*
 * Builds a popup menu of text items over a supplied content view and sends each tap back to the
 * owning MainActivity. The constructor stores the view, the activity and the reading-menu flag,
 * then init looks up each item by id, gives every item the same asset font and points them all at
 * one shared click handler. On a tap the handler first dismisses the popup, then compares the
 * tapped view with the stored items to choose an action; most actions are calls on MainActivity.
 * Clearing the download folder is done here by clearCache.
 */
package com.stack.booklib2;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.stack.booklib2.fragments.ReadingCurlFragment;
import com.stack.booklib2.fragments.ReadingFragment;

import java.io.File;

public class OptionsMenu extends PopupWindow {
    private MainActivity parent;

    public OptionsMenu(View contentView, MainActivity parent, Boolean showReadingMenu) {
        // The popup sizes itself to its content and is created non-focusable. The fields below are
        // set before init because init reads contentView, parent and showReadingMenu.
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        this.showReadingMenu = showReadingMenu;
        this.contentView = contentView;
        this.parent = parent;
        init();
    }

    private TextView addToFavs;
    private TextView clear;
    private TextView backup;
    private TextView exit;
    private TextView changeStyle;
    private TextView addToBookmarks;
    private TextView goToPage;
    private TextView saveBook;
    private TextView btn_notes;
    private TextView goToMainPage;
    private TextView showCopyrightView;
    private TextView showCurrentDownloads;
    /**
     * Unboxed in init, so the constructor must not receive null here.
     */
    private Boolean showReadingMenu;
    private void init() {
        // Outside touches are allowed, and the BitmapDrawable gives the popup a background.
        setOutsideTouchable(true);
        setTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
        // Each lookup assumes the layout has this id; a missing id leaves a null field, and the
        // typeface call below would then throw.
        addToBookmarks = (TextView) contentView.findViewById(R.id.add_bookmark);
        addToFavs = (TextView) contentView.findViewById(R.id.add_to_favorites);
        clear = (TextView) contentView.findViewById(R.id.clear);
        backup = (TextView) contentView.findViewById(R.id.backup);
        exit = (TextView) contentView.findViewById(R.id.exit);
        changeStyle = (TextView) contentView.findViewById(R.id.change_style);
        goToPage = (TextView) contentView.findViewById(R.id.go_to_page);
        saveBook = (TextView) contentView.findViewById(R.id.save_book);
        goToMainPage = (TextView) contentView.findViewById(R.id.go_to_main_page);
        showCopyrightView = (TextView) contentView.findViewById(R.id.show_copyright_view);
        showCurrentDownloads = (TextView) contentView.findViewById(R.id.show_current_downloads);
        btn_notes = (TextView) contentView.findViewById(R.id.btn_notes);
        // Every item gets the same asset font, which is also the file named by
        // Style.FontType.Default. A new Typeface is created for each call.
        changeStyle.setTypeface(Typeface.createFromAsset(parent.getAssets(), "Parangon 330C.otf"));
        clear.setTypeface(Typeface.createFromAsset(parent.getAssets(), "Parangon 330C.otf"));
        backup.setTypeface(Typeface.createFromAsset(parent.getAssets(), "Parangon 330C.otf"));
        exit.setTypeface(Typeface.createFromAsset(parent.getAssets(), "Parangon 330C.otf"));
        addToFavs.setTypeface(Typeface.createFromAsset(parent.getAssets(), "Parangon 330C.otf"));
        addToBookmarks.setTypeface(Typeface.createFromAsset(parent.getAssets(), "Parangon 330C.otf"));
        goToPage.setTypeface(Typeface.createFromAsset(parent.getAssets(), "Parangon 330C.otf"));
        saveBook.setTypeface(Typeface.createFromAsset(parent.getAssets(), "Parangon 330C.otf"));
        goToMainPage.setTypeface(Typeface.createFromAsset(parent.getAssets(), "Parangon 330C.otf"));
        showCopyrightView.setTypeface(Typeface.createFromAsset(parent.getAssets(), "Parangon 330C.otf"));
        showCurrentDownloads.setTypeface(Typeface.createFromAsset(parent.getAssets(), "Parangon 330C.otf"));
        btn_notes.setTypeface(Typeface.createFromAsset(parent.getAssets(), "Parangon 330C.otf"));
        // The downloads item is always hidden, and its branch in the handler does nothing.
        showCurrentDownloads.setVisibility(View.GONE);
        // eventHandler is declared further down, but field initializers run before the constructor
        // body, so it is already set here. All items share it, and it tells them apart by
        // identity.
        changeStyle.setOnClickListener(eventHandler);
        clear.setOnClickListener(eventHandler);
        backup.setOnClickListener(eventHandler);
        exit.setOnClickListener(eventHandler);
        addToFavs.setOnClickListener(eventHandler);
        addToBookmarks.setOnClickListener(eventHandler);
        goToPage.setOnClickListener(eventHandler);
        saveBook.setOnClickListener(eventHandler);
        goToMainPage.setOnClickListener(eventHandler);
        showCopyrightView.setOnClickListener(eventHandler);
        showCurrentDownloads.setOnClickListener(eventHandler);
        btn_notes.setOnClickListener(eventHandler);

        // Without the reading flag the whole reading_menu group is hidden, so none of the items
        // inside it can be tapped.
        if (!showReadingMenu) {
            contentView.findViewById(R.id.reading_menu).setVisibility(View.GONE);
        }
    }

    private EventHandler eventHandler = new EventHandler();
    private View contentView;

    private class EventHandler implements View.OnClickListener {


        @Override
        public void onClick(View view) {
            // The popup closes before any action runs, so a screen opened by an action starts with
            // the menu already gone.
            dismiss();
            // The first six checks return early and the later ones do not. Each item is a
            // different view, so at most one branch runs either way.
            if (view.equals(backup)) {
                parent.startActivity(new Intent(parent, BackupActivity.class));
                return;
            }

            if (view.equals(clear)) {
                clearCache();
                return;
            }

            if (view.equals(exit)) {
                parent.exit();
                return;
            }

            if (view.equals(addToBookmarks)) {
                parent.addBookmark();
                return;

            }

            if (view.equals(addToFavs)) {
                parent.addCurrentToFavorites();
                return;

            }

            if (view.equals(changeStyle)) {
                // Preferences is started for a result with request code 1. Preferences sets
                // RESULT_OK when the user goes back.
                Intent i = new Intent(parent, Preferences.class);
                parent.startActivityForResult(i, 1);
                return;

            }

            if (view.equals(goToPage)) {
                parent.goToPage();
            }
            if (view.equals(goToMainPage)) {
                parent.goToMainPage();
            }

            if (view.equals(saveBook)) {
                parent.startDownloadTask();
            }
            if (view.equals(showCopyrightView)) {
                parent.showCopyrightView();
            }

            if (view.equals(showCurrentDownloads)) {
            }
            if (view.equals(btn_notes)) {
                // Notes are shown by whichever reading fragment currently fills
                // fragment_to_change. For any other fragment, or none, the tap only logs.
                Fragment currentFragment = parent.getSupportFragmentManager().findFragmentById(R.id.fragment_to_change);
                Log.i("VIE", String.valueOf(currentFragment));
                if (currentFragment instanceof ReadingFragment) {
                    ((ReadingFragment) currentFragment).ShowNotes();
                } else if (currentFragment instanceof ReadingCurlFragment) {
                    ((ReadingCurlFragment) currentFragment).ShowNotes();
                }

            }
        }
    }

    /**
     * Deletes each entry directly inside Book.DOWNLOAD_PATH, then the directory itself.
     * File.delete removes only files and empty folders, so a subfolder with content stays. Any
     * exception is printed, and the confirmation toast is still shown.
     */
    void clearCache() {
        Log.i("***CLEAR", "CACHE");
        try {
            File dir = new File(Book.DOWNLOAD_PATH);
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                    Log.i("***CLEAR", "DELETE:" + children[i]);
                }
            }
            // Also runs when the path is not a directory, so a plain file at that path is removed
            // too.
            dir.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(parent, R.string.str_clear_done, Toast.LENGTH_SHORT).show();
    }
}
