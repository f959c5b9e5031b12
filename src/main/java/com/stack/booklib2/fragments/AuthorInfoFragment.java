/*
 * Shows an author's title and books, plus a like control whose state is held on a remote server.
 * setInfo must be called before onCreateView. The view lists the books, opens a Book's details
 * through MainActivity on tap, and asks the server for the like state right away. likeProc sends
 * each request and recolors and relabels the button from the reply. The click handler later reads
 * that color back to choose the next action code.
 */
package com.stack.booklib2.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.stack.booklib2.Book;
import com.stack.booklib2.MainActivity;
import com.stack.booklib2.R;
import com.stack.booklib2.adapters.AuthorInfoAdapter;
import com.stack.booklib2.util;

import java.util.ArrayList;

public class AuthorInfoFragment extends SearchableFragment {

	private ArrayList<Object> books;
	private String title;

	/**
	 * Zero means not yet resolved; likeProc fills it from the first Book in books and reuses it
	 * afterwards.
	 */
	long authorID = 0;
	View btnLike;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.author_fragment, null);
		ListView listView = (ListView) v.findViewById(R.id.list);
		TextView textView = (TextView) v.findViewById(R.id.view_title);
		btnLike = v.findViewById(R.id.btnLike); 
		
		textView.setText(title);
		textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
				"Parangon 430C.otf"));
		if (books != null) {
			listView.setAdapter(new AuthorInfoAdapter(books, getActivity()));
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// String rows do nothing on tap; only Book items open the info view.
				if(parent.getItemAtPosition(position) instanceof String) {
					return;
				}
				Book book = (Book) parent.getItemAtPosition(position);
				MainActivity mActivity = (MainActivity) getActivity();
				mActivity.showBookInfoView(book);
			}
		});
		
		setIsSearchable();
		
		btnLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView txt = (TextView) btnLike.findViewById(R.id.txtLike);
				
				// likeProc sets gold when the reply state is not "1". So a gold label sends 2, and
				// any other color, such as the red for state "1", sends 3.
				int act = 2;
				if( txt.getCurrentTextColor() != 0xffc9a16a ) {
					act = 3;
				}
				
				likeProc(btnLike, act);
			}
		});
		
		// Action 1 is sent on every view creation so the button shows the server's current state
		// and count.
		likeProc(btnLike, 1);
		
		return v;
	}


	void likeProc(final View btn, int act) {
		
		// Any exception while building or starting the request is printed, and the button stays
		// unchanged.
		try {
			
			if( authorID == 0 ) {
				for( int i = 0; i < books.size(); i++ ) {
					if( books.get(i) instanceof Book ) {
						authorID = ((Book) books.get(i)).getAuthor().getId(); 
						break;
					}
				}
			}
			
			
			String user_id = ((MainActivity) getActivity()).user_id;
			String url = String.format(util.ereading_host + "/like_author.php?id=%s&author=%d&act=%d", user_id, authorID, act);
			
			Builders.Any.B ionLoad = Ion.with(this).load(url);
			
			ionLoad.asString().setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                	
                	// A null result, as on a failed request, leaves the button as it was.
                	if( result == null ) {
                		return;
                	}
                	
                	// response has the form "state#count"
                	String[] parts = result.split("#");
                	
                	// Replies that do not split into exactly two parts are ignored; for "1#12" the
                	// button turns red and shows 12.
                	if( parts.length == 2 ) {

                		ImageView img = (ImageView) btn.findViewById(R.id.imgLike);
                		TextView txt = (TextView) btn.findViewById(R.id.txtLike);

                		if (parts[0].equals("1")) {

                			img.setColorFilter(0xffaa1127);
                			txt.setTextColor(0xffaa1127);

                		} else {

                			img.setColorFilter(0xffc9a16a);
                			txt.setTextColor(0xffc9a16a);
                		}

						txt.setText(parts[1]);
					}

                }
			});
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		

	}
	
	public void setInfo(ArrayList<Object> books, String title) {
		this.books = books;
		this.title = title;
	}

	@Override
	protected void setIsSearchable() {
		isSearchable = true;
	}
}
