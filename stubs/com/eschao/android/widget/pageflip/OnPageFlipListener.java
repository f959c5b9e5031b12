// Stand-in for the PageFlip renderer library, which no registry here serves.
package com.eschao.android.widget.pageflip;

/**
 * Asked by PageFlip whether a flip in a direction may start.
 */
public interface OnPageFlipListener {
    boolean canFlipForward();

    boolean canFlipBackward();
}
