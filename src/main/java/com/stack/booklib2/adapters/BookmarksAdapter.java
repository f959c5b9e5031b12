/*
 * Adapts a list of Bookmark objects to rows showing author, title and page, the quotation on one
 * line, and the save date. The list is held by reference, so changes to it appear once the adapter
 * is notified.
 */
package com.stack.booklib2.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.stack.booklib2.Bookmark;
import com.stack.booklib2.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BookmarksAdapter extends BaseAdapter {
    private ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
    private Activity context;

    public BookmarksAdapter(ArrayList<Bookmark> bookmarks, Activity context) {
        this.bookmarks = bookmarks;
        this.context = context;
    }

    @Override
    public int getCount() {
        return bookmarks.size();
    }

    @Override
    public Object getItem(int i) {
        return bookmarks.get(i);
    }

    /**
     * Uses the book id as the row id; Tools keeps one bookmark per book, so ids from its
     * getBookmarks do not repeat.
     */
    @Override
    public long getItemId(int i) {
        return bookmarks.get(i).getBook().getId();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        Bookmark bookmark = bookmarks.get(i);
        View bookmarkRow = convertView;

        // Reuses a recycled row when the list view supplies one and inflates only otherwise.
        if (bookmarkRow==null) {
            bookmarkRow = context.getLayoutInflater().inflate(R.layout.boormark_row, null);
        }

        TextView title_author = (TextView) bookmarkRow.findViewById(R.id.title_author);
        TextView quote = (TextView) bookmarkRow.findViewById(R.id.quote);
        TextView date = (TextView) bookmarkRow.findViewById(R.id.date);

        // Both typefaces are loaded from assets on every call.
        Typeface font_book = Typeface.createFromAsset(context.getAssets(), "Parangon 430C.otf");
        title_author.setTypeface(font_book);
        Typeface font_quotation = Typeface.createFromAsset(context.getAssets(), "Parangon 330C.otf");
        quote.setTypeface(font_quotation);

        // Any failure while filling the row, such as a missing author or quotation, is printed and
        // the row is returned with what was set before it; a recycled row's old texts are cleared
        // first.
        title_author.setText("");
        quote.setText("");
        date.setText("");
        try {
            title_author.setText(bookmark.getBook().getAuthor().getName() + ". " + bookmark.getBook().getTitle() + "(стр." + bookmark.getPage() + ")");
            // Newlines become spaces so the quotation reads as one line.
            quote.setText(bookmark.getQuotation().replace("\n", " "));
            // A zero time means no save time was recorded, and the date stays empty;
            // addToBookmarks always sets it.
            if (bookmark.tm!=0) {
                Date tm = new Date(bookmark.tm);
                date.setText(context.getString(R.string.date_text)+ DateFormat.getDateTimeInstance().format(tm));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bookmarkRow;
    }
}
