/*
 * Shows the book-rating list given through setInfo, which has to be called before onCreateView.
 * Each row gets a fifth of the fragment height, and an empty-list message appears when there are
 * no books at creation time. Tapping a row casts it to Book and opens its info view.
 */
package com.stack.booklib2.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.stack.booklib2.Book;
import com.stack.booklib2.MainActivity;
import com.stack.booklib2.R;
import com.stack.booklib2.adapters.BooksInfoAdapter;

import java.util.ArrayList;

public class TopBooksFragment extends SearchableFragment {
	private View emptyMessage;
	ArrayList<Object> books = new ArrayList<Object>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_fragment, null);
		TextView title = (TextView) v.findViewById(R.id.view_title);
		title.setText(getString(R.string.books_raiting));
		title.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));

		ListView list = (ListView) v.findViewById(R.id.list);
		// Integer division, e.g. a fragment height of 1500 gives rows of 300.
		int heigth = ((MainActivity) getActivity()).getFragmentHeight()/5;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.setMargins(0, 0, 0, 0);
		list.setLayoutParams(params);
		list.setAdapter(new BooksInfoAdapter(books, heigth, getActivity()));
		emptyMessage = v.findViewById(R.id.empty_message);
		// Checked once when the view is created; if books arrive later, the message keeps the
		// visibility it got here.
		if (books.isEmpty()) {
			emptyMessage.setVisibility(View.VISIBLE);
		}
		((TextView) emptyMessage).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));
		// Every item is cast to Book, so this list must hold only Book objects.
		OnItemClickListener listener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				((MainActivity) getActivity()).showBookInfoView((Book) arg0.getItemAtPosition(arg2));
			}
		};
		list.setOnItemClickListener(listener);

		return(v);
	}

	/**
	 * Keeps the given list itself, not a copy; call before the view is created so the adapter sees
	 * it.
	 */
	public void setInfo(ArrayList<Object> objects) {
		books = objects;
	}

	@Override
	protected void setIsSearchable() {
		isSearchable = true;
	}
}
