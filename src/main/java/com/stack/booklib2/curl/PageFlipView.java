package com.stack.booklib2.curl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;

import com.eschao.android.widget.pageflip.PageFlip;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The curl reader's page view: the finger drives a PageFlip, and a SinglePageRender draws the
 * pages on the GL thread. Pages are counted from 0 here.
 */
public class PageFlipView extends GLSurfaceView implements GLSurfaceView.Renderer {

	private final PageFlip mPageFlip;
	private final SinglePageRender mPageRender;
	// the setters run on the UI thread while the render draws on the GL thread
	private final ReentrantLock mDrawLock = new ReentrantLock();

	public PageFlipView(Context context) {
		super(context);
		// a drawn frame is reported here; the render says whether another frame is needed
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != 1)
					return;
				boolean more;
				mDrawLock.lock();
				try {
					more = mPageRender.onEndedDrawing(msg.arg1);
				} finally {
					mDrawLock.unlock();
				}
				if (more)
					requestRender();
			}
		};
		mPageFlip = new PageFlip(context);
		mPageRender = new SinglePageRender(context, mPageFlip, handler, 1);
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void onFingerDown(float x, float y) {
		mPageFlip.onFingerDown(x, y);
	}

	public void onFingerMove(float x, float y) {
		if (mPageFlip.onFingerMove(x, y)) {
			mDrawLock.lock();
			try {
				mPageRender.onFingerMove(x, y);
			} finally {
				mDrawLock.unlock();
			}
			requestRender();
		}
	}

	/**
	 * A finger-up that starts no animation, such as a refused flip, still draws the full page, so
	 * the refusal reaches the page listener.
	 */
	public void onFingerUp(float x, float y) {
		mDrawLock.lock();
		try {
			if (!(mPageFlip.onFingerUp(x, y, 1000) && mPageRender.onFingerUp(x, y)))
				mPageRender.mDrawCommand = 2;
		} finally {
			mDrawLock.unlock();
		}
		requestRender();
	}

	/**
	 * Takes effect at once, so getCurrentPage gives currentPage on return.
	 */
	public void setContent(List<CharSequence> pages, int currentPage) {
		mDrawLock.lock();
		try {
			mPageRender.contents = pages;
			mPageRender.MAX_PAGES = Math.max(1, pages.size());
		} finally {
			mDrawLock.unlock();
		}
		setCurrentPage(currentPage);
	}

	public void setCurrentPage(int page) {
		mDrawLock.lock();
		try {
			mPageRender.setPageNo(page + 1);
			mPageRender.fg_refresh = true;
			mPageRender.mDrawCommand = 2;
		} finally {
			mDrawLock.unlock();
		}
		requestRender();
	}

	public int getCurrentPage() {
		return mPageRender.mPageNo - 1;
	}

	/**
	 * The listener hears each refused flip once: fg_out is cleared as it is reported.
	 */
	public void setOnPageChangeListener(final OnPageChanged listener) {
		mPageRender.listener = new OnPageChanged() {
			@Override
			public void pageChanged(int pageNo, int type) {
				mPageRender.fg_out = 0;
				listener.pageChanged(pageNo, type);
			}
		};
	}

	public void setTextParams(TextPaint paint, int bgRes) {
		mDrawLock.lock();
		try {
			mPageRender.setTextParams(paint, bgRes);
			mPageRender.fg_refresh = true;
		} finally {
			mDrawLock.unlock();
		}
		requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mDrawLock.lock();
		try {
			mPageFlip.onSurfaceChanged(width, height);
			mPageRender.onSurfaceChanged(width, height);
		} finally {
			mDrawLock.unlock();
		}
	}

	/**
	 * Draws nothing until the text paint is known.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		mDrawLock.lock();
		try {
			if (mPageRender.textPaint != null)
				mPageRender.onDrawFrame();
		} finally {
			mDrawLock.unlock();
		}
	}
}
