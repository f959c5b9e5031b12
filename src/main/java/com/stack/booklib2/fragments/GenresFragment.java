package com.stack.booklib2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.stack.booklib2.BookCategory;
import com.stack.booklib2.MainActivity;
import com.stack.booklib2.SearchTask;
import com.stack.booklib2.adapters.CategoriesAdapter;

/**
 * The genre groups; a tap on a genre searches its books.
 */
public class GenresFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ExpandableListView list = new ExpandableListView(getActivity());
		// the adapter draws its own open and closed markers
		list.setGroupIndicator(null);
		list.setAdapter(new CategoriesAdapter(getActivity()));
		// the child id is the category id
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				((MainActivity) getActivity()).startSearchTask(SearchTask.SearchType.CATEGORY_SEARCH, BookCategory.BASE_URL + id, null);
				return true;
			}
		});
		return list;
	}
}
