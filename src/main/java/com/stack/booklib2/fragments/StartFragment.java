/*
 * Builds the main menu. Eight text buttons share one EventHandler, which compares the tapped view
 * with each stored field. A match either opens a MainActivity view or starts a search task of the
 * matching type with no URL and no text. The help icon opens HelpActivity on a tap and passes long
 * presses to a LinkLongClickListener. The open-file button is hidden but is still wired to a
 * document picker for text files.
 */
package com.stack.booklib2.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.stack.booklib2.HelpActivity;
import com.stack.booklib2.MainActivity;
import com.stack.booklib2.R;
import com.stack.booklib2.SearchTask;

import unnamed.LinkLongClickListener;

public class StartFragment extends Fragment {
    /**
     * Request code for the file picker; the result goes to the hosting activity, because the
     * picker is started through getActivity().
     */
    private int PICK_FILE_CODE = 101;

	private TextView search;
	private TextView bookmarks;
	private TextView recentBooks;
	private TextView favorites;
	private TextView booksRaiting;
	private TextView authorsRaiting;
	private TextView myBookshelf;
	private TextView genres;

	private EventHandler eventHandler = new EventHandler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.start_fragment, null);

        // Init buttons
		search = (TextView) view.findViewById(R.id.btn_search);
		bookmarks = (TextView) view.findViewById(R.id.bookmarks);
		favorites = (TextView) view.findViewById(R.id.favorites);
		recentBooks = (TextView) view.findViewById(R.id.btn_recent_books);
		booksRaiting = (TextView) view.findViewById(R.id.btn_books_raiting);
		authorsRaiting = (TextView) view.findViewById(R.id.btn_authors_raiting);
		myBookshelf = (TextView) view.findViewById(R.id.btn_my_bookshelf);
		genres = (TextView) view.findViewById(R.id.btn_genres);

		// Every label except recentBooks gets the custom font from assets here.
		search.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));
		bookmarks.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));
		favorites.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));
		booksRaiting.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));
		authorsRaiting.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));
		myBookshelf.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));
		genres.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));

		// All eight buttons share one handler; the tapped button is identified by comparing it
		// with these fields, not by id.
		search.setOnClickListener(eventHandler);
		favorites.setOnClickListener(eventHandler);
		bookmarks.setOnClickListener(eventHandler);
		authorsRaiting.setOnClickListener(eventHandler);
		booksRaiting.setOnClickListener(eventHandler);
		recentBooks.setOnClickListener(eventHandler);
		myBookshelf.setOnClickListener(eventHandler);
		genres.setOnClickListener(eventHandler);

        ImageView helpBtn = (ImageView) view.findViewById(R.id.btnHelp);
        helpBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getContext(), HelpActivity.class));
            }
        });
        helpBtn.setOnLongClickListener(new LinkLongClickListener());

        // "Open file" button is kept hidden
        ImageView openBtn = (ImageView) view.findViewById(R.id.btnOpen);
        openBtn.setVisibility(View.GONE);
        openBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("text/*");
                getActivity().startActivityForResult(i, PICK_FILE_CODE);
            }
        });
		
		return(view);
	}

	private class EventHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Checks each field in turn; a view that matches none of them does nothing.
			if (v.equals(search)) {
				((MainActivity) getActivity()).showSearchView();
			} else if (v.equals(favorites)) {
				((MainActivity) getActivity()).showFavoritesView();
			} else if (v.equals(bookmarks)) {
				((MainActivity) getActivity()).showBookmarksView();
			} else if (v.equals(booksRaiting)) {
				((MainActivity) getActivity()).startSearchTask(SearchTask.SearchType.BOOKS_RAITING, null, null);
			} else if (v.equals(recentBooks)) {
				((MainActivity) getActivity()).startSearchTask(SearchTask.SearchType.RECENT_BOOKS, null, null);
			} else if (v.equals(authorsRaiting)) {
				((MainActivity) getActivity()).startSearchTask(SearchTask.SearchType.AUTHORS_RAITING, null, null);
			} else if (v.equals(myBookshelf)) {
				((MainActivity) getActivity()).showBookshelfView();
			} else if (v.equals(genres)) {
				((MainActivity) getActivity()).showGenresSearchView();
			}
		}
	}
}
