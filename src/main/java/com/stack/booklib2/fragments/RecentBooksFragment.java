package com.stack.booklib2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.stack.booklib2.R;

/**
 * The recently added books given by setInfo; a tap opens the book's info.
 */
public class RecentBooksFragment extends TopBooksFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		((TextView) v.findViewById(R.id.view_title)).setText(R.string.recent_books);
		return v;
	}
}
