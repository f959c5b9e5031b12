/*
 * Shows a list of library objects with a letter spinner that narrows the list to one index range.
 * setInfo must run before onCreateView. It passes the objects to the parent class and builds
 * Letter ranges from "letter_start_end" strings, putting one range that covers every object first.
 * onCreateView fills the spinner with those labels. Each selection copies that range of objects
 * into a new SimplifiedInfoAdapter on the inherited list.
 */
package com.stack.booklib2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.stack.booklib2.R;
import com.stack.booklib2.adapters.SimplifiedInfoAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AlphabetResultsFragment extends SimplifiedInfoFragment {

	/**
	 * Spinner entries in display order. Index 0 is the whole-list range added by setInfo, so
	 * spinner positions map straight onto this list.
	 */
	private ArrayList<Letter> letters;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		final Spinner spinner = (Spinner) v.findViewById(R.id.spinner);
		if (letters.isEmpty()) {
			spinner.setVisibility(View.GONE);
		} else {
			spinner.setVisibility(View.VISIBLE);
			String letterNames[] = new String[letters.size()];
			for (int i = 0; i < letters.size(); i++) {
				letterNames[i] = letters.get(i).getLetter();
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item, letterNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);

			// Position 0 is the full range, so the first selection shows every object.
			spinner.setSelection(0);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// End is exclusive: for an entry built from "B_5_9" this copies objects 5
					// through 8.
					int start = letters.get(position).getStart();
					int end = letters.get(position).getEnd();
					ArrayList<Object> al = new ArrayList<Object>();
					for (int i = start; i < end; i++) {
						al.add(libraryObjects.get(i));
					}
					list.setAdapter(new SimplifiedInfoAdapter(al,
								getActivity()));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

		return v;
	}

	public void setInfo(ArrayList<Object> libraryObjects,
			ArrayList<String> letters, int argType, int pre, String title) {
		super.setInfo(libraryObjects, argType, pre, title);

		this.letters = new ArrayList<Letter>();

		// The leading all-objects entry is labelled with the first character of the first input
		// string; an empty letters list throws here.
		char me = letters.get(0).charAt(0);

		this.letters.add(new Letter(0, libraryObjects.size(), me + ""));
		// each entry has the form "letter_start_end"
		for (int i = 0; i < letters.size(); i++) {
			// For "B_5_9" the parts are B, 5 and 9, giving Letter(5, 9, "B"); a string with fewer
			// than three parts throws.
			String[] parts = letters.get(i).split("_");
			this.letters.add(new Letter(Integer.parseInt(parts[1]), Integer
					.parseInt(parts[2]), parts[0]));
		}
	}

	private class Letter {

		private int start;
		private int end;
		private String letter;

		public Letter(int start, int end, String letter) {
			this.start = start;
			this.end = end;
			this.letter = letter;
		}

		public Letter(JSONObject jsonObject) {
			// On a missing key the stack trace is printed and the fields not yet read keep their
			// defaults.
			try {
				this.start = jsonObject.getInt("start");
				this.end = jsonObject.getInt("end");
				this.letter = jsonObject.getString("letter");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public int getEnd() {
			return end;
		}

		public String getJsonString() throws JSONException {
			Gson gson = new Gson();
			return gson.toJson(this);
		}

		public String getLetter() {
			return letter;
		}

		public int getStart() {
			return start;
		}

		@Override
		public String toString() {
			return "Letter [start=" + start + ", end=" + end + ", letter="
					+ letter + "]";
		}
	}

}
