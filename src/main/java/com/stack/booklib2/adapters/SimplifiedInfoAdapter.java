/*
 * Lists a mix of Author and Book objects in plain text rows: authors appear numbered, and books
 * appear as author name and title with the name enlarged. Any element that is not an Author is
 * cast to Book.
 */
package com.stack.booklib2.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.stack.booklib2.Author;
import com.stack.booklib2.Book;
import com.stack.booklib2.R;

import java.util.ArrayList;

public class SimplifiedInfoAdapter extends BaseAdapter {
    private ArrayList<Object> libraryObjects;
    private Activity context;

    public SimplifiedInfoAdapter(ArrayList<Object> libraryObjects, Activity context) {
        this.libraryObjects = libraryObjects;
        this.context = context;
    }

    @Override
    public int getCount() {
        return libraryObjects.size();
    }

    @Override
    public Object getItem(int i) {
        return libraryObjects.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = context.getLayoutInflater();

        // A new row is inflated on each call, and the font is loaded from assets each time.
        View check_row = inflater.inflate(R.layout.short_info_row, null);

        TextView title = (TextView) check_row.findViewById(R.id.title);

        if (libraryObjects.get(i) instanceof Author) {
            // Numbering is 1-based and appears only on author rows.
            title.setText((i+1) + ". " + ((Author)libraryObjects.get(i)).getName() );
        } else {
            String all_title = ((Book)libraryObjects.get(i)).getAuthor().getName() + ". " + ((Book)libraryObjects.get(i)).getTitle();
            SpannableString string = new SpannableString(all_title);
            // The span covers just the author name: for "Ann. Title" it runs over characters 0 to
            // 3 and enlarges them by a factor of 1.2.
            string.setSpan(new RelativeSizeSpan(1.2f),0,((Book)libraryObjects.get(i)).getAuthor().getName().length(),0);
            title.setText(string);
        }

        Typeface font_book = Typeface.createFromAsset(context.getAssets(), "Parangon 330C.otf");

        title.setTypeface(font_book);

        return check_row;
    }
}
