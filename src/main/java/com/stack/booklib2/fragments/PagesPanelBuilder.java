package com.stack.booklib2.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.stack.booklib2.R;

/**
 * Fills a footer with one button per result page; each button's id is its page number, starting
 * at 1.
 */
public class PagesPanelBuilder {
	private Context context;
	private LinearLayout footer;
	private View.OnClickListener listener;
	private int pagesNum;

	public PagesPanelBuilder(Context context, LinearLayout footer, View.OnClickListener listener, int pagesNum) {
		this.context = context;
		this.footer = footer;
		this.listener = listener;
		this.pagesNum = pagesNum;
	}

	/**
	 * The current page is marked and not clickable.
	 */
	public void buildPagesPanel(int currentPage) {
		footer.removeAllViews();
		for (int page = 1; page <= pagesNum; page++) {
			TextView button = new TextView(context);
			button.setId(page);
			button.setText("" + page);
			button.setGravity(Gravity.CENTER);
			button.setPadding(24, 12, 24, 12);
			if (page == currentPage) {
				button.setSelected(true);
				button.setTypeface(Typeface.DEFAULT_BOLD);
				button.setBackgroundResource(R.color.btn_normal);
				button.setTextColor(context.getResources().getColor(R.color.text_color_light));
			} else {
				button.setOnClickListener(listener);
			}
			footer.addView(button);
		}
	}
}
