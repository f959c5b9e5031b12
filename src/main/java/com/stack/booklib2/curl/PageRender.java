package com.stack.booklib2.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;

import com.eschao.android.widget.pageflip.OnPageFlipListener;
import com.eschao.android.widget.pageflip.PageFlip;

/**
 * Base of the page renders: the 1-based page number, the draw command (0 a moving frame, 1 an
 * animating frame, 2 a full page) and the canvas a page is drawn on. It answers the PageFlip
 * whether a flip may start.
 */
public abstract class PageRender implements OnPageFlipListener {

	int mPageNo;
	int mDrawCommand;
	Bitmap mBitmap;
	Canvas mCanvas;
	Bitmap mBackgroundBitmap;
	Context mContext;
	Handler mHandler;
	PageFlip mPageFlip;
	/**
	 * -1 or 1 after a flip past the first or last page was refused, else 0.
	 */
	int fg_out = 0;
	/**
	 * Set when the content or style changed: the next frame drops the page textures.
	 */
	boolean fg_refresh = false;
	OnPageChanged listener;

	public PageRender(Context context, PageFlip pageFlip, Handler handler, int pageNo) {
		mContext = context;
		mPageFlip = pageFlip;
		mHandler = handler;
		mPageNo = pageNo;
		mDrawCommand = 2;
		mCanvas = new Canvas();
		mPageFlip.setListener(this);
	}

	public boolean onFingerMove(float x, float y) {
		mDrawCommand = 0;
		return true;
	}

	public boolean onFingerUp(float x, float y) {
		if (mPageFlip.animating()) {
			mDrawCommand = 1;
			return true;
		}
		return false;
	}

	public abstract void onDrawFrame();

	public abstract void onSurfaceChanged(int width, int height);

	public abstract boolean onEndedDrawing(int command);
}
