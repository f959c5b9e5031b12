/*
 * Shows a titled list of books or authors with a page-number footer. setInfo has to be called
 * before the view is created, because onCreateView reads the items, title, page count and current
 * page that setInfo stores. Tapping a Book opens its info view. Tapping any other item treats it
 * as an Author and starts an author search at Author.BASE_URL plus the author's id. Tapping a page
 * button passes that button's view id to startNextSearchTask as the page to load.
 */
package com.stack.booklib2.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.stack.booklib2.Author;
import com.stack.booklib2.Book;
import com.stack.booklib2.MainActivity;
import com.stack.booklib2.R;
import com.stack.booklib2.SearchTask;
import com.stack.booklib2.adapters.SimplifiedInfoAdapter;

import java.util.ArrayList;

public class SimplifiedInfoFragment extends SearchableFragment {
	private TextView titleView;
	private String title;
	private Integer pagesNum;
	private Integer currentPage;
	protected ListView list;
	protected ArrayList<Object> libraryObjects = new ArrayList<Object>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_fragment, null);
		titleView = (TextView) v.findViewById(R.id.view_title);

		LinearLayout footer = (LinearLayout) v.findViewById(R.id.footer);
		OnClickListener pagesPanelListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).startNextSearchTask(v.getId());
			}
		};
		// The footer is built from the page count and current page given to setInfo; each page
		// button's id is the value the listener forwards.
		PagesPanelBuilder pagesPanel = new PagesPanelBuilder(getActivity(), footer, pagesPanelListener, pagesNum);
		pagesPanel.buildPagesPanel(currentPage);

		list = (ListView) v.findViewById(R.id.list);
		OnItemClickListener listener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Items are either Book or Author; anything that is not a Book is cast to Author
				// in the else branch.
				if(arg0.getItemAtPosition(arg2) instanceof Book) {
					Book b = (Book) arg0.getItemAtPosition(arg2);
					((MainActivity) getActivity()).showBookInfoView(b);
				} else {
					((MainActivity) getActivity()).startSearchTask(SearchTask.SearchType.AUTHOR_SEARCH, Author.BASE_URL + ((Author)arg0.getItemAtPosition(arg2)).getId(), null);
				}
			}
		};
		list.setOnItemClickListener(listener);
		titleView.setText(title);
		titleView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));
		list.setAdapter(new SimplifiedInfoAdapter(libraryObjects, getActivity()));

		setIsSearchable();

		return(v);
	}

	/**
	 * Stores the given list itself, not a copy, so later changes to it show up in the adapter
	 * created in onCreateView.
	 */
	public void setInfo(ArrayList<Object> objects, int pages, int currPage, String titl) {
		libraryObjects = objects;
		title = titl;
		pagesNum = pages;
		currentPage = currPage;
	}

	@Override
	protected void setIsSearchable() {
		isSearchable = true;
	}
}
