/*
 * Shows an author's page from one mixed list, where each row is either a String header or a Book,
 * and getView picks the text and the typeface by the row's runtime type. The list passed in is
 * kept as is, not copied.
 */
package com.stack.booklib2.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.stack.booklib2.Book;
import com.stack.booklib2.R;

import java.util.ArrayList;

/**
 * An author's page: String rows are group headers, Book rows show the book's title.
 */
public class AuthorInfoAdapter extends BaseAdapter {
    private ArrayList<Object> rows;
    private Activity context;

    public AuthorInfoAdapter(ArrayList<Object> rows, Activity context) {
        this.rows = rows;
        this.context = context;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int i) {
        return rows.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids change whenever rows are inserted or removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View row = context.getLayoutInflater().inflate(R.layout.short_info_row, null);
        TextView title = (TextView) row.findViewById(R.id.title);

        // String rows get the heavier asset font. Every other row is cast to Book, so a row of any
        // other type throws ClassCastException.
        if (rows.get(i) instanceof String) {
            title.setText((String) rows.get(i));
            title.setTypeface(Typeface.createFromAsset(context.getAssets(), "Parangon 430C.otf"));
        } else {
            title.setText(((Book) rows.get(i)).getTitle());
            title.setTypeface(Typeface.createFromAsset(context.getAssets(), "Parangon 330C.otf"));
        }

        return row;
    }
}
