package com.stack.booklib2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.stack.booklib2.R;
import com.stack.booklib2.Tools;

/**
 * The favourite books, read anew each time the view is built; a tap opens the book's info.
 */
public class FavoritesFragment extends TopBooksFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setInfo(Tools.getFavorites(getActivity()));
		View v = super.onCreateView(inflater, container, savedInstanceState);
		((TextView) v.findViewById(R.id.view_title)).setText(R.string.favorites);
		return v;
	}
}
