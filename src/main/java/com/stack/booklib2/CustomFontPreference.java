/*
 * Shows a list preference as a dialog of radio rows, one per font, each labeled with a
 * Style.FontType name and drawn in that font's asset typeface. Tapping a row passes its position
 * to setResult, which stores the position as a string under the preference key and closes the
 * dialog. On the next opening the stored string is looked up among the entry values to decide
 * which row is checked.
 */
package com.stack.booklib2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.RadioButton;

public class CustomFontPreference extends ListPreference {
	
	public CustomFontPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		SharedPreferences preferences = getSharedPreferences();
		// With no stored value the string "1" is used; findIndexOfValue returns -1 when the string
		// is not among the entry values, and then no row is checked.
		String value = preferences.getString(getKey(), "1" );
		int selectedIndex=findIndexOfValue(value);
		ListAdapter adapter = new FontArrayAdapter(getContext(),R.layout.color_scheme_row,getEntryValues(),selectedIndex,this);
		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);
	}
	public void setResult(int newValue)
	{
        // The change listener can veto the new value; the dialog is dismissed either way.
        if (callChangeListener("" + newValue)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit();
            editor.putString(getKey(), "" + newValue);
            editor.commit();
        }
        getDialog().dismiss();
	}

	private class FontArrayAdapter extends ArrayAdapter<CharSequence> implements OnClickListener
	{
		int selectedIndex;
		CustomFontPreference preference;
		public FontArrayAdapter(Context context, int textViewResourceId, CharSequence[] objects, int selIndex,CustomFontPreference preference) {
			super(context, textViewResourceId, objects);
			this.selectedIndex=selIndex;
			this.preference=preference;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The cast requires the adapter's context to be an Activity.
			LayoutInflater inflater = ((Activity)(getContext())).getLayoutInflater();
			View row = inflater.inflate(R.layout.color_scheme_row, parent, false);
			// The row and its radio button both get the position as view id, so onClick reads the
			// position from whichever one was tapped.
			row.setId(position);
			row.setOnClickListener(this);
            RadioButton rb = (RadioButton) row.findViewById(R.id.theme_name);
            if (position==selectedIndex) rb.setChecked(true);
            rb.setClickable(true);
            rb.setOnClickListener(this);
            rb.setId(position);
            // The row position doubles as the FontType ordinal, so the entry values must not
            // outnumber Style.FontType.values(), or this indexing throws.
            rb.setText(Style.FontType.values()[position].name());
            rb.setTypeface(Typeface.createFromAsset(getContext().getAssets(), Style.FontType.values()[position].getPath()));
            View preview = row.findViewById(R.id.theme_preview);
            preview.setVisibility(View.GONE);
            return row;
        }

		@Override
		public void onClick(View v) {
			preference.setResult(v.getId());
		}
};
}
