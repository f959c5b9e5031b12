package com.stack.booklib2.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.eschao.android.widget.pageflip.Page;
import com.eschao.android.widget.pageflip.PageFlip;
import com.eschao.android.widget.pageflip.PageFlipState;
import com.stack.booklib2.util;

import java.util.List;

/**
 * Renders one page at a time onto mBitmap, with MAX_PAGES as the last valid page number and
 * contents indexed from zero.
 */
public class SinglePageRender extends PageRender {
	Bitmap bg = null;

	int MAX_PAGES = 1;
	List<CharSequence> contents = null;
	
	
 /**
  * Construct a page renderer
  * 
  * @param context
  *            the context of application
  * @param pageFlip
  *            the curl page view
  * @param handler
  *            the handler to communicate with main UI
  * @param pageNo
  *            the initial page number
  */
 public SinglePageRender(Context context, PageFlip pageFlip, Handler handler,
   int pageNo) {
  super(context, pageFlip, handler, pageNo);
 }

 /**
  * Draw the background and text of a page
  * 
  * @param pageNo
  *            the page number of book
  */
 private void drawPage(int pageNo) {
  int width = mCanvas.getWidth();
  int height = mCanvas.getHeight();

  Paint paint = new Paint();
  paint.setFilterBitmap(true);

  mCanvas.drawColor(Color.BLACK);

  Rect r = new Rect(0, 0, width, height);

  if( bg != null) {
	  mCanvas.drawBitmap(bg, null, r, paint);
  }

  // Page numbers are 1-based and clamped to 1..MAX_PAGES; with MAX_PAGES 5, page 7 draws page 5
  // and page 0 draws page 1.
  if (pageNo < 1) {
  	pageNo = 1;
  } else if (pageNo >= MAX_PAGES) {
  	pageNo = MAX_PAGES;
  }

  String pageText = "";
  
  if( contents != null ){
	  // Converts the 1-based page number to a list index, so page 1 reads contents.get(0).
	  pageNo = pageNo-1;
	  
	  // If the clamped page is past the end of contents, "ERROR" is drawn instead of throwing.
	  if( pageNo < contents.size() ) {
		  pageText += String.valueOf(contents.get(pageNo));
	  } else {
		  pageText = "ERROR";
	  }
  }

  drawText(pageText);
 }

 /**
  * Check if flipping backward starts
  * 
  * @return true if back flip is enabled
  */
 @Override
 public boolean canFlipBackward() {
  // When no earlier page exists, fg_out records -1 so the next pageChanged call reports a backward
  // attempt at the start.
  boolean enable = mPageNo > 1;
  if (enable)
   mPageFlip.getFirstPage().setSecondTextureWithFirst();
  if( !enable) {
	  fg_out = -1;
  }
  return enable;
 }

 /**
  * Check if flipping forward starts
  * 
  * @return true if forward flip is enabled
  */
 @Override
 public boolean canFlipForward() {
  // At the last page, fg_out records 1 so the next pageChanged call reports a forward attempt at
  // the end.
  boolean enable = mPageNo < MAX_PAGES;
  if( !enable ) {
	  fg_out = 1;
  }
  return enable;
 }

	@Override
	public void onDrawFrame() {
		// delete unused textures in order to save the memory
		mPageFlip.deleteUnusedTextures();
		// get current first page
		Page page = mPageFlip.getFirstPage();
		// A pending refresh drops every texture on the first page, so the steps below redraw both
		// sides from current content.
		if (fg_refresh) {
			page.deleteAllTextures();
			fg_refresh = false;
		}
		// draw front and back textures of first page (commands 0 and 1)
		if (mDrawCommand == 0
				|| mDrawCommand == 1) {

			if (mPageFlip.getFlipState() == PageFlipState.FORWARD_FLIP) {
				if (!page.isSecondTextureSet()) {
					drawPage(mPageNo + 1);
					page.setSecondTexture(mBitmap);
				}
			} else {
				if (!page.isFirstTextureSet()) {
					// This decrements mPageNo before drawing, so a backward flip has already moved
					// to the previous page.
					drawPage(--mPageNo);
					page.setFirstTexture(mBitmap);
				}
			}

			mPageFlip.drawFlipFrame();
		}
		// draw first textures for current first page (command 2)
		else if (mDrawCommand == 2) {
			if (!page.isFirstTextureSet()) {
				drawPage(mPageNo);
				page.setFirstTexture(mBitmap);
			}
			mPageFlip.drawPageFrame();

			if( listener != null ) {
				// The listener receives a 0-based page number together with the last fg_out value.
				listener.pageChanged(mPageNo-1, fg_out);
			}
		}
		// send message to main UI that the frame has been drawn
		Message msg = Message.obtain();
		msg.what = 1;
		msg.arg1 = mDrawCommand;
		mHandler.sendMessage(msg);
	}

	@Override
	public boolean onEndedDrawing(int command) {
		// Only command 1 is handled; while the flip still animates, command 1 stays set so drawing
		// continues.
		if (command == 1) {
			// drawing is still active now
			if (mPageFlip.animating()) {
				mDrawCommand = 1;
				return true;
			}

			// flipping is done, let's draw first texture
			PageFlipState state = mPageFlip.getFlipState();
			// Only a completed forward flip advances mPageNo; the drawn next page becomes the
			// front texture without redrawing.
			if (state == PageFlipState.END_WITH_FORWARD) {
				// set first texture with second one
				mPageFlip.getFirstPage().setFirstTextureWithSecond();
				// update page number
				mPageNo++;
			}
			mDrawCommand = 2;
			return true;
		}
		return false;
	}

	@Override
	public void onSurfaceChanged(int width, int height) {
		if (mBackgroundBitmap != null)
			mBackgroundBitmap.recycle();

		if (mBitmap != null)
			mBitmap.recycle();

		Page page = mPageFlip.getFirstPage();
		// The bitmap takes the first page's size, so drawPage fills exactly one page texture.
		mBitmap = Bitmap.createBitmap((int) page.width(),(int) page.height(), Bitmap.Config.ARGB_8888);
		mCanvas.setBitmap(mBitmap);
	}
	
	public void refresh() {
		mPageFlip.drawPageFrame();
	}
	 
	public void setPageNo(int pageNo) {
		mPageNo = pageNo;
	}
	
	TextPaint textPaint;
	
	/**
	 * torr_color is tried first as a drawable; if it does not decode to a bitmap, it is used as a
	 * color for a 50x50 fill that drawPage stretches.
	 */
	public void setTextParams(TextPaint tp, int torr_color) {
		
		// the resource is either a drawable or a plain color
		bg = BitmapFactory.decodeResource(mContext.getResources(), torr_color);
		if( bg == null ) {
			bg = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);

			bg.eraseColor(mContext.getResources().getColor(torr_color));
		}
		
		textPaint = tp;
	}
	
	public void drawText(String pageText) {
		
		int padding = (int) util.convertDpToPixel(mContext, 4);
		
		// Text width leaves padding on both sides; the translate below shifts it right by one
		// padding.
		Rect textBounds = new Rect(0, 0, mCanvas.getWidth() - padding*2, mCanvas.getHeight());
		
		Log.i("***TEXT RENDER", "W:"+textBounds.width()+"  H:"+textBounds.height());
		
		StaticLayout textLayout = new StaticLayout(pageText, textPaint, textBounds.width(),
			    Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
		
		mCanvas.save();
		mCanvas.translate(padding, 0);
		
		textLayout.draw(mCanvas);
		
		mCanvas.restore();
	}
}
