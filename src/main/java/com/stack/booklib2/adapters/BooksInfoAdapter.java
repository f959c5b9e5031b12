/*
 * Shows a list of Book objects as rows with a cover sized to a given row height, the title, the
 * author and a 1-based number. Every element must be a Book, since getView casts without checking.
 */
package com.stack.booklib2.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.stack.booklib2.Book;
import com.stack.booklib2.R;

import java.util.ArrayList;

public class BooksInfoAdapter extends BaseAdapter {
    private ArrayList<Object> books;
    private Activity context;
    private int rowHeight;

    public BooksInfoAdapter(ArrayList<Object> books, int rowHeight, Activity context) {
        this.context = context;
        this.books = books;
        this.rowHeight = rowHeight;
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int i) {
        return books.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are plain positions.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Book book = (Book) books.get(i);

        LayoutInflater inflater = context.getLayoutInflater();
        // Inflates a fresh row on each call; the recycled view passed in is ignored.
        View lib_row = inflater.inflate(R.layout.book_info_test, null);

        ImageView cover = (ImageView) lib_row.findViewById(R.id.cover);
        // The cover keeps a 3:4 width-to-height ratio: a rowHeight of 200 gives 150 by 200, and
        // integer division drops any remainder.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rowHeight * 3 / 4, rowHeight);
        cover.setLayoutParams(params);

        // Ion loads the cover image asynchronously, showing the stub drawable while loading and
        // again if loading fails.
        Ion.with(cover).placeholder(R.drawable.stub).error(R.drawable.stub).load(book.getCoverImageUrl());

        TextView title = (TextView) lib_row.findViewById(R.id.title);
        title.setText(book.getTitle());

        TextView author_name = (TextView) lib_row.findViewById(R.id.author);
        author_name.setText(book.getAuthor().getName());

        Typeface font_book = Typeface.createFromAsset(context.getAssets(), "Parangon 330C.otf");

        title.setTypeface(font_book);
        author_name.setTypeface(font_book);

        TextView num = (TextView) lib_row.findViewById(R.id.txtNum);
        // Position 0 is shown as "1".
        num.setText(""+(i+1));

        return lib_row;
    }
}
