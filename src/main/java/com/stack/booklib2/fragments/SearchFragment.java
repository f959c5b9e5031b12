/*
 * Builds the search screen, which has two collapsible panels: a keyword box and a grid of letter
 * buttons, with Cyrillic letters first and Latin letters after them. Tapping one panel header
 * toggles that panel and closes the other panel in every case. One shared EventHandler takes
 * letter taps, the search button and the keyboard action. Each of these sets searchType, hides the
 * keyboard and passes the request to MainActivity.startSearchTask. A letter search is sent as a
 * URL carrying the letter encoded in windows-1251, and a keyword search is sent as raw text.
 * Letter buttons are told apart from other views only by their numeric ids.
 */
package com.stack.booklib2.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.stack.booklib2.MainActivity;
import com.stack.booklib2.R;
import com.stack.booklib2.SearchTask;
import com.stack.booklib2.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchFragment extends Fragment {
	private View keySearchBtn;
	private View keywordContainer;
	private View alphabetContainer;
	private TextView searchByAlphabet;
	private TextView searchByKeyword;
	private EditText searchRequest;

	/**
	 * Array order sets the button order; 26 Latin and 30 Cyrillic letters, which together fill the
	 * id range 1 to 56 checked in EventHandler.
	 */
	private static String[] english = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private static String[] russian = { "А", "Б", "В", "Г", "Д", "Е", "Ё", "Ж", "З", "И", "Й", "К", "Л", "М", "Н", "О", "П", "Р", "С", "Т", "У", "Ф", "Х", "Ц", "Ч", "Ш", "Щ", "Э", "Ю", "Я" };

	private EventHandler eventHandler = new EventHandler();
	/**
	 * Overwritten by every search action before it is used, so this default only matters before
	 * the first tap.
	 */
	private SearchTask.SearchType searchType = SearchTask.SearchType.BOOK_KEYWORD;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_fragment, null);
		view.findViewById(R.id.categories_info).setVisibility(View.GONE);

		searchByKeyword = (TextView) view.findViewById(R.id.search_by_keyword);
		searchByKeyword.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));

		 keywordContainer = view.findViewById(R.id.keyword_cont);
		 alphabetContainer = view.findViewById(R.id.alphabet);

		// This listener reads searchByAlphabet, which is assigned a few lines later; that works
		// because the listener runs only on a tap, after onCreateView has finished.
		searchByKeyword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(keywordContainer.getVisibility() == View.VISIBLE) {
					keywordContainer.setVisibility(View.GONE);
					searchByKeyword.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.category_closed), null, null, null);
				} else {
					keywordContainer.setVisibility(View.VISIBLE);
					searchByKeyword.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.category_opened), null, null, null);
				}

				// The alphabet panel is closed and its arrow reset whatever state the keyword
				// panel ends in, so at most one panel is open at a time.
				alphabetContainer.setVisibility(View.GONE);
				searchByAlphabet.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.category_closed), null, null, null);
			}
		});

		searchByAlphabet = (TextView) view.findViewById(R.id.search_by_alphabet);
		searchByAlphabet.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));
		searchByAlphabet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(alphabetContainer.getVisibility() == View.VISIBLE) {
					alphabetContainer.setVisibility(View.GONE);
					searchByAlphabet.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.category_closed), null, null, null);
				} else {
					alphabetContainer.setVisibility(View.VISIBLE);
					searchByAlphabet.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.category_opened), null, null, null);
				}

				keywordContainer.setVisibility(View.GONE);
				searchByKeyword.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.category_closed), null, null, null);
			}
		});

		// Must run before any keyboard hide, since hideSoftKeyboard reads the window token of
		// searchRequest, which is assigned here.
		handleKeywordLayout(view);
		fillAlphabetLayout(view);

		return(view);
	}

	private void fillAlphabetLayout(View v) {

		LinearLayout alphabetView = (LinearLayout) v.findViewById(R.id.alphabet);
		TextView letter;
		// Russian
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.letter_bg_normal);
		// How many letter tiles fit in a row: screen width minus a 50 px margin, divided by the
		// tile bitmap width; e.g. (1080 - 50) / 100 = 10 tiles per row.
		int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		int margins = 50;
		int elementsInLine = (screenWidth - margins) / bitmap.getWidth();

		// Cyrillic ids start at 27 so they follow the Latin ids 1 to 26; 30 letters give ids 27 to
		// 56.
		int count = 27;
		// One row per elementsInLine letters, rounded up; with 10 per row the 30 Cyrillic letters
		// make 3 full rows.
		for(int i = 0; i < Math.ceil(russian.length*1.0/elementsInLine); i++) {
			LinearLayout ln = new LinearLayout(getActivity());
			ln.setGravity(Gravity.CENTER_HORIZONTAL);
			// Takes the slice from i*elementsInLine up to the next row start or the end of the
			// array, whichever comes first, so the last row may be short.
			for(int j = i*elementsInLine; j < russian.length && j < (i+1)*elementsInLine; j++) {
				letter = new TextView(getActivity());
				letter.setText(russian[j]);
				letter.setBackgroundResource(R.drawable.letter_bg);
				letter.setClickable(true);
				letter.setId(count++);
				letter.setGravity(Gravity.CENTER);
				letter.setOnClickListener(eventHandler);
				letter.setTextColor(getResources().getColor(R.color.text_color_light));
				letter.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));
				ln.addView(letter, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			alphabetView.addView(ln, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}

		LinearLayout ln = new LinearLayout(getActivity());
		// Empty row, 40 px high, that separates the Cyrillic block from the Latin block.
		alphabetView.addView(ln, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 40));
		// English
		count = 1;
		// Latin ids restart at 1; with 10 per row the 26 letters fill rows of 10, 10 and 6.
		for(int i = 0; i < Math.ceil(english.length*1.0/elementsInLine); i++) {
			ln = new LinearLayout(getActivity());
			ln.setGravity(Gravity.CENTER_HORIZONTAL);
			for(int j = i*elementsInLine; j < english.length && j < (i+1)*elementsInLine; j++) {
				letter = new TextView(getActivity());
				letter.setText(english[j]);
				letter.setBackgroundResource(R.drawable.letter_bg);
				letter.setClickable(true);
				letter.setGravity(Gravity.CENTER);
				letter.setId(count++);
				letter.setTextColor(getResources().getColor(R.color.text_color_light));
				letter.setOnClickListener(eventHandler);
				letter.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Parangon 330C.otf"));
				ln.addView(letter, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			alphabetView.addView(ln, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Wires the search button and the editor action of the request box to the shared handler, and
	 * keeps the box for reading text and the window token later.
	 */
	private void handleKeywordLayout(View v){
		keySearchBtn = v.findViewById(R.id.btn_key_search);
		keySearchBtn.setOnClickListener(eventHandler);
		searchRequest = (EditText)v.findViewById(R.id.request);
		searchRequest.setOnEditorActionListener(eventHandler);
	}

	/**
	 * Serves letter buttons, the keyword button and the editor action; the search type and the
	 * arguments to startSearchTask depend on which one fired.
	 */
	private class EventHandler implements OnClickListener, TextView.OnEditorActionListener {
		@Override
		public void onClick(View v) {
			if (v.getId() > 0 && v.getId() <= 56) {   // letters id from 1 to 56(a to z + а to я)
				searchType = SearchTask.SearchType.ALPHABET_SEARCH;
				String enc = "";
				try {
					// Encodes the letter in windows-1251, so a Cyrillic letter becomes a single
					// percent-escaped byte and a Latin letter is left unchanged; if the charset is
					// unavailable, the search falls back to the letter A.
					enc = URLEncoder.encode(((TextView)v).getText().toString(), "windows-1251");
				} catch (UnsupportedEncodingException e) {
					enc = "A";
					e.printStackTrace();
				}
				hideSoftKeyboard();
				((MainActivity) getActivity()).startSearchTask(searchType, util.ereading_host + "/author.php?letter=" + enc, null);
			}
			else
				if(v.equals(keySearchBtn)) {
					// A keyword search passes no URL, only the typed text.
					searchType = SearchTask.SearchType.BOOK_KEYWORD;
					hideSoftKeyboard();
					((MainActivity) getActivity()).startSearchTask(searchType, null, searchRequest.getText().toString());
				}
		}
		@Override
		public boolean onEditorAction(TextView view, int arg1, KeyEvent arg2) {
			// Runs for any editor action, whatever the action id, and searches with the current
			// text.
			searchType = SearchTask.SearchType.BOOK_KEYWORD;
			hideSoftKeyboard();
			((MainActivity) getActivity()).startSearchTask(searchType, null, searchRequest.getText().toString());

			// Returning false leaves the action unconsumed, so the default handling of the editor
			// still runs.
			return false;
		}
	}

	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the token of the request box, so this assumes handleKeywordLayout has already run.
		imm.hideSoftInputFromWindow(searchRequest.getWindowToken(), 0);
	}
}
