// Stand-in for the PageFlip renderer library, which no registry here serves. It draws nothing:
// it follows the finger, asks its listener whether a flip may start, and plays a flip as a
// fixed number of animation frames.
package com.eschao.android.widget.pageflip;

import android.content.Context;

public class PageFlip {
    private static final int ANIMATION_FRAMES = 5;
    // a down and up closer than this is a tap
    private static final float CLICK_DISTANCE = 2;

    private final Page page = new Page();
    private OnPageFlipListener listener;
    private PageFlipState state = PageFlipState.END_FLIP;
    private PageFlipState endState;
    private float surfaceWidth;
    private float downX, downY;
    private int framesLeft = 0;

    public PageFlip(Context context) {
    }

    public PageFlip setListener(OnPageFlipListener listener) {
        this.listener = listener;
        return this;
    }

    public void onSurfaceChanged(int width, int height) {
        surfaceWidth = width;
        page.setSize(width, height);
    }

    public Page getFirstPage() {
        return page;
    }

    public PageFlipState getFlipState() {
        return state;
    }

    public void deleteUnusedTextures() {
    }

    public void drawFlipFrame() {
    }

    public void drawPageFrame() {
    }

    public void onFingerDown(float x, float y) {
        if (framesLeft > 0)
            return;
        downX = x;
        downY = y;
        state = PageFlipState.BEGIN_FLIP;
    }

    /**
     * Past 5 % of the width a flip starts: backward for a move to the right, forward for a move
     * to the left, if the listener allows it. Returns whether a flip is under way.
     */
    public boolean onFingerMove(float x, float y) {
        float dx = x - downX;
        if (state == PageFlipState.BEGIN_FLIP && Math.abs(dx) > surfaceWidth * 0.05f)
            startFlip(dx > 0);
        return isFlipping();
    }

    /**
     * Ends the flip under way with its animation; a tap flips forward on the right half and
     * backward on the left. Returns whether an animation started.
     */
    public boolean onFingerUp(float x, float y, int duration) {
        if (state == PageFlipState.BEGIN_FLIP && Math.abs(x - downX) < CLICK_DISTANCE
                && Math.abs(y - downY) < CLICK_DISTANCE)
            startFlip(x < surfaceWidth / 2);
        if (!isFlipping()) {
            state = PageFlipState.END_FLIP;
            return false;
        }
        endState = state == PageFlipState.FORWARD_FLIP ? PageFlipState.END_WITH_FORWARD
                : PageFlipState.END_WITH_BACKWARD;
        framesLeft = ANIMATION_FRAMES;
        return true;
    }

    /**
     * Advances the animation by one frame; false once it has ended, with the state then telling
     * how.
     */
    public boolean animating() {
        if (framesLeft == 0)
            return false;
        if (--framesLeft > 0)
            return true;
        state = endState;
        return false;
    }

    private void startFlip(boolean backward) {
        if (backward ? listener.canFlipBackward() : listener.canFlipForward())
            state = backward ? PageFlipState.BACKWARD_FLIP : PageFlipState.FORWARD_FLIP;
    }

    private boolean isFlipping() {
        return state == PageFlipState.FORWARD_FLIP || state == PageFlipState.BACKWARD_FLIP;
    }
}
