/*
 * Feeds an expandable list with categories as groups and their subcategories as children, both
 * drawn with the same row layout. The category list is fetched once from Categories.getCategories
 * when the adapter is built, and every count, id and view reads from that one list afterwards.
 * Groups and children differ only in the indicator drawable shown beside the name.
 */
package com.stack.booklib2.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.stack.booklib2.Categories;
import com.stack.booklib2.R;

import java.util.ArrayList;

public class CategoriesAdapter extends BaseExpandableListAdapter {
    private ArrayList<Categories> categories = Categories.getCategories();
    private Context context;

    public CategoriesAdapter(Context context) {
        this.context = context;
    }

    @Override
    public Object getChild(int parentPos, int childPos) {
        return categories.get(parentPos).getSubcategoriesList().get(childPos);
    }

    @Override
    public long getChildId(int parentPos, int childPos) {
        // Child ids come from the subcategory's own id, while group ids are positions;
        // hasStableIds reports true for both.
        return categories.get(parentPos).getSubcategoriesList().get(childPos).getId();
    }

    @Override
    public View getChildView(int parentPos, int childPos, boolean isLastChild, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row; the recycled view is not reused.
        View childLayout = inflater.inflate(R.layout.category_info_row, null);
        TextView name = (TextView) childLayout.findViewById(R.id.name);
        name.setText(categories.get(parentPos).getSubcategoriesList().get(childPos).getName());
        // Children use size 14 text and the plain indicator drawable, placed in the same slot
        // where groups show their open or closed marker.
        name.setTextSize(14);
        ImageView indicator = (ImageView) childLayout.findViewById(R.id.empty_space);
        indicator.setImageResource(R.drawable.indicator);

        final Typeface font_book = Typeface.createFromAsset(context.getAssets(), "Parangon 330C.otf");
        name.setTypeface(font_book);
        return childLayout;
    }

    @Override
    public int getChildrenCount(int groupPos) {
        return categories.get(groupPos).getSubcategoriesList().size();
    }

    @Override
    public Object getGroup(int i) {
        return categories.get(i);
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public View getGroupView(int groupPos, boolean isExpanded, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View bookLayout = inflater.inflate(R.layout.category_info_row, null);
        TextView name = (TextView) bookLayout.findViewById(R.id.name);
        name.setText(categories.get(groupPos).getName());
        final Typeface font_book = Typeface.createFromAsset(context.getAssets(), "Parangon 330C.otf");
        name.setTypeface(font_book);

        // The marker follows the expanded state passed in, switching between the opened and closed
        // drawables on each redraw.
        if (isExpanded) {
            ImageView indicator = (ImageView) bookLayout.findViewById(R.id.empty_space);
            indicator.setImageResource(R.drawable.cat_opened);
        } else {
            ImageView indicator = (ImageView) bookLayout.findViewById(R.id.empty_space);
            indicator.setImageResource(R.drawable.cat_closed);
        }
        name.setTextSize(14);

        return bookLayout;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPos, int childPos) {
        // Every subcategory is selectable, so child clicks reach the list's click listener.
        return true;
    }
}
