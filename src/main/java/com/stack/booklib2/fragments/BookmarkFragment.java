/*
 * Builds a titled list from Tools.getBookmarks each time onCreateView runs and shows the empty
 * message when the adapter has no rows. On a tap it hands the row's book and the bookmark itself
 * to MainActivity.showReadingView.
 */
package com.stack.booklib2.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.stack.booklib2.Bookmark;
import com.stack.booklib2.MainActivity;
import com.stack.booklib2.R;
import com.stack.booklib2.Tools;
import com.stack.booklib2.adapters.BookmarksAdapter;

/**
 * The stored bookmarks, read anew each time the view is built; a tap opens the reader at the
 * bookmark.
 */
public class BookmarkFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_fragment, null);
		TextView title = (TextView) v.findViewById(R.id.view_title);
		title.setText(R.string.bookmarks);
		title.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));

		ListView list = (ListView) v.findViewById(R.id.list);
		list.setAdapter(new BookmarksAdapter(Tools.getBookmarks(getActivity()), getActivity()));
		// The message is only ever made visible here, never hidden, so it relies on the layout
		// starting with it hidden.
		if (list.getAdapter().isEmpty()) {
			v.findViewById(R.id.empty_message).setVisibility(View.VISIBLE);
		}
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's items must be Bookmark objects and the host must be MainActivity,
				// or these casts throw ClassCastException.
				Bookmark bookmark = (Bookmark) parent.getItemAtPosition(position);
				((MainActivity) getActivity()).showReadingView(bookmark.getBook(), bookmark);
			}
		});

		return v;
	}
}
