/*
 * Loads the raw help resource into a TextView when the screen is created, and shows an error
 * message instead if reading fails.
 */
package com.stack.booklib2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.InputStream;

public class HelpActivity extends Activity{
	TextView txtHelp;
	
	  @Override
	     protected void onCreate(Bundle savedInstanceState) {
	         super.onCreate(savedInstanceState);
	         setContentView(R.layout.help_activity);
	         // Must come after setContentView, because the view is found in the layout that call
	         // inflates.
	         txtHelp = (TextView) findViewById(R.id.txtHelp);
	         try
	         {
	             InputStream ins = getResources().openRawResource(R.raw.help);
	             // create an array of the file to read
	             byte[] buffer = new byte[ins.available()];
	             // read the file into the buffer
	             ins.read(buffer);
	             ins.close();
	             // output buffer into TextView
	             String msg = new String(buffer);
	             txtHelp.setText(msg);
	         }
	         catch (Exception e )
	         {
	        	 // Any exception from opening, reading or closing ends up here, so the view still
	        	 // gets some text.
	        	 txtHelp.setText("Error: can't show help.");
	         }
	        }

}
