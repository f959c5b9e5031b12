// Stand-in for the PageFlip renderer library, which no registry here serves.
package com.eschao.android.widget.pageflip;

public enum PageFlipState {
    BEGIN_FLIP, FORWARD_FLIP, BACKWARD_FLIP, END_FLIP, END_WITH_FORWARD, END_WITH_BACKWARD
}
