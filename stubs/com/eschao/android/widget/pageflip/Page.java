// Stand-in for the PageFlip renderer library, which no registry here serves.
package com.eschao.android.widget.pageflip;

import android.graphics.Bitmap;

/**
 * The page being flipped. No textures are uploaded: it keeps only whether its front (first) and
 * back (second) textures are set, and its size.
 */
public class Page {
    private boolean firstSet, secondSet;
    private float width, height;

    void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public boolean isFirstTextureSet() {
        return firstSet;
    }

    public boolean isSecondTextureSet() {
        return secondSet;
    }

    public void setFirstTexture(Bitmap bitmap) {
        firstSet = bitmap != null;
    }

    public void setSecondTexture(Bitmap bitmap) {
        secondSet = bitmap != null;
    }

    /**
     * The front texture moves to the back; the front is then unset.
     */
    public Page setSecondTextureWithFirst() {
        secondSet = firstSet;
        firstSet = false;
        return this;
    }

    /**
     * The back texture moves to the front; the back is then unset.
     */
    public Page setFirstTextureWithSecond() {
        firstSet = secondSet;
        secondSet = false;
        return this;
    }

    public void deleteAllTextures() {
        firstSet = false;
        secondSet = false;
    }
}
