/*
 * Splits book text into screen-sized pages and records, for each page, a running end offset and
 * which page holds a bookmark's start offset. Text comes either from a string or from a stream
 * read as windows-1251 in chunks of about 2000 characters. Pages are cut by measured line layout
 * or, when a list of page-end offsets is given, at those offsets. Each chunk's unfinished tail is
 * carried into the next chunk, and addPage is the single point where pages, cut offsets and the
 * bookmark page are updated together.
 */
package com.stack.booklib2.pages;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.stack.booklib2.Bookmark;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Pagination {

    private final List<CharSequence> mPages = new ArrayList<>();
    private final int mWidth;
    private final int mHeight;
    private final TextPaint mPaint;
    private final float mSpacingMult;
    private final float mSpacingAdd;
    private final boolean mIncludePad;
    /**
     * Page end offsets in step with mPages, built by addPage; getPages uses its size as the index
     * of the next page to cut.
     */
    private final List<Long> cutIndexes = new ArrayList<>();
    /**
     * Index of the page holding the bookmark, left at 0 when no page matches.
     */
    private int correspondingPage = 0;
    private int lineHeight;
    private InputStream fileStream;
    /**
     * Characters passed through layout; readFromFile subtracts carried tails so they are not
     * counted twice.
     */
    private Long totalFileLen = 0L;
    private Boolean isUnsupportedFormat = false;
    private Bookmark bookmark;

    private Pagination(final int width, final int height, final int lineHeight, final TextPaint paint,
                       final float spacingMult, final float spacingAdd, final boolean includePad) {
        mWidth = width;
        mHeight = height;
        mPaint = paint;
        mSpacingMult = spacingMult;
        mSpacingAdd = spacingAdd;
        mIncludePad = includePad;
        this.lineHeight = lineHeight;
    }

    public Pagination(final String text, Bookmark bookmark, final int width, final int height, final int lineHeight,
                      final TextPaint paint, final float spacingMult, final float spacingAdd,
                      final boolean includePad) {

        this(width, height, lineHeight, paint, spacingMult, spacingAdd, includePad);
        this.bookmark = bookmark;
        // Whatever does not fill a whole screen is returned rather than added, so it becomes the
        // last page here.
        final String rem = layout(text);
        if (rem != null) {
            addPage(rem);
        }
    }

    public Pagination(List<Double> linesPages, InputStream fileStream, Bookmark bookmark, final int width, final int height, final int lineHeight,
                      final TextPaint paint, final float spacingMult, final float spacingAdd,
                      final boolean includePad) {

        this(width, height, lineHeight, paint, spacingMult, spacingAdd, includePad);
        this.fileStream = fileStream;
        this.bookmark = bookmark;
        formPages(linesPages);
    }

    public Pagination(InputStream fileStream, Bookmark bookmark, final int width, final int height, final int lineHeight,
                      final TextPaint paint, final float spacingMult, final float spacingAdd,
                      final boolean includePad) {

        this(width, height, lineHeight, paint, spacingMult, spacingAdd, includePad);
        this.fileStream = fileStream;
        this.bookmark = bookmark;
        readFromFile();
    }

    /**
     * Stores the page and extends the running offset: each new page starts one below the previous
     * cut. For pages of length 100 then 50, the cuts are 100, then 99 + 50 = 149. A bookmark whose
     * start offset falls in [start, cut) marks this page, and a later matching page overwrites the
     * earlier one.
     */
    private void addPage(final CharSequence pageText) {
        mPages.add(pageText);
        Long startCutIndex = 0L;
        if (cutIndexes.size() != 0) {
            startCutIndex = cutIndexes.get(cutIndexes.size() - 1) - 1;
        }
        cutIndexes.add(pageText.length() + startCutIndex);
        if (bookmark != null && bookmark.getBookmarkStartIndex() != null) {
            if (bookmark.getBookmarkStartIndex().equals(startCutIndex) || bookmark.getBookmarkStartIndex() > startCutIndex) {
                if (bookmark.getBookmarkStartIndex() < cutIndexes.get(cutIndexes.size() - 1)) {
                    correspondingPage = mPages.size() - 1;
                }
            }
        }
    }

    /**
     * Only the stream's first line is checked; the flag is kept so isUnsupportedFormat can report
     * it after construction.
     */
    private Boolean checkUnsupportedFormat(String line) {
        isUnsupportedFormat = line != null && line.startsWith("XML error: Not well-formed");
        return isUnsupportedFormat;
    }

    private void formPages(List<Double> linesPages) {
        String file = "";
        BufferedReader br = null;
        String line;
        int count = 0;
        int curSubLen = 0;
        try {
            InputStreamReader isr = new InputStreamReader(fileStream, "windows-1251");
            br = new BufferedReader(isr);

            line = br.readLine();
            if (checkUnsupportedFormat(line)) {
                br.close();
                return;
            }
            while (line != null) {
                // Only text added since the last carried tail counts toward the 2000-character
                // threshold, so a long tail alone does not trigger another cut.
                if (file.length() - curSubLen >= 2000) {
                    count += 1;
                    // Without a start offset, the bookmark's page number is compared with the
                    // count of processed chunks, and the match gets the number of pages cut so
                    // far.
                    if (bookmark != null && bookmark.getBookmarkStartIndex() == null && count == bookmark.getPage()) {
                        correspondingPage = mPages.size();
                    }
                    file = file.trim();
                    // The uncut tail becomes the start of the next chunk, and its length resets
                    // the threshold base.
                    String curSub = getPages(linesPages, file);
                    if (curSub != null) {
                        file = "" + curSub;
                        curSubLen = curSub.length();
                    } else {
                        file = "";
                    }
                }
                file = file + line + "\n";
                line = br.readLine();
            }
            file = file.trim();
            if (file.length() != 0) {
                if (correspondingPage == -1) {
                    correspondingPage = mPages.size();
                }
                String curSub = getPages(linesPages, file);
                if (curSub != null) {
                    addPage(curSub);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drops everything from the last occurrence of the marker to the end, then trims.
     */
    private String getNoLinkText(String text) {
        String sub = "See more books";
        int index = text.lastIndexOf(sub);
        if (index != -1) {
            String replace = text.substring(index);
            text = text.replace(replace, "").trim();
        }
        return text;
    }

    // Cuts the text at the known page boundaries and returns the unfinished tail, if any.
    private String getPages(List<Double> linesPages, String curSub) {
        // The offset i into this chunk comes from the page-end offset minus the previous page's
        // end. One is added after the first page, plus one more per page already cut in this call.
        // For offsets [100, 250] on a fresh start, the first page is [0,100) and the second
        // [100,251).
        curSub = getNoLinkText(curSub);
        int startCutIndex = 0;
        int curPage = cutIndexes.size();
        if (curPage == 0) {
            startCutIndex = 0;
        } else {
            startCutIndex = linesPages.get(curPage - 1).intValue();
        }
        String buf = "";
        int prevIndex = 0;
        int addIndex = 0;
        while (curPage < linesPages.size()) {
            int newIndex = linesPages.get(curPage).intValue();
            int i;
            if (startCutIndex != 0) {
                i = newIndex - startCutIndex + 1 + addIndex;
            } else {
                i = newIndex - startCutIndex + addIndex;
            }
            // Once a boundary lies past the chunk, the rest is returned as a tail to be joined
            // with more text. It returns null if nothing is left.
            if (i > curSub.length()) {
                if (prevIndex < curSub.length()) {
                    buf = curSub.substring(prevIndex);
                    return buf;
                }
                break;
            } else {
                buf = curSub.substring(prevIndex, i);
            }
            prevIndex = i;
            addIndex += 1;
            curPage += 1;
            addPage(buf);
            buf = "";
        }
        // Also reached when every listed boundary has been used, so text after the last boundary
        // is not returned.
        return null;
    }

    private String layout(String text) {
        text = getNoLinkText(text);
        // Line spacing multiplier 1, extra 1 and padding on are used here; only the paint and
        // width come from the fields.
        final StaticLayout layout = new StaticLayout(text, mPaint, mWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1,
                true);
        final int lineCount = layout.getLineCount();
        final CharSequence textSource = layout.getText();
        totalFileLen += textSource.length();

        int lineIndex = 0;
        int startPos = 0;

        // A page takes a whole number of lines. With height 1000 and lineHeight 50, a page has 20
        // lines; lineHeight 0 throws ArithmeticException.
        final int screenLineCount = mHeight / lineHeight;
        lineIndex += screenLineCount;
        while (lineIndex < lineCount) {
            addPage(textSource.subSequence(startPos, layout.getLineStart(lineIndex)));
            startPos = layout.getLineStart(lineIndex);
            lineIndex += screenLineCount;
        }
        if (startPos < textSource.length()) {
            text = "";
            text += textSource.subSequence(startPos, layout.getLineEnd(lineCount - 1));
            return text;
        }
        return null;
    }

    private void readFromFile() {
        String file = "";
        BufferedReader br = null;
        String line;
        int count = 0;
        int curSubLen = 0;
        final Long start = System.currentTimeMillis();
        try {
            InputStreamReader isr = new InputStreamReader(fileStream, "windows-1251");
            br = new BufferedReader(isr);

            line = br.readLine();
            if (checkUnsupportedFormat(line)) {
                br.close();
                return;
            }
            while (line != null) {
                if (file.length() - curSubLen >= 2000) {
                    count += 1;
                    if (bookmark != null && bookmark.getBookmarkStartIndex() == null && count == bookmark.getPage()) {
                        correspondingPage = mPages.size();
                    }
                    file = file.trim();
                    String curSub = layout(file);
                    if (curSub != null) {
                        file = "" + curSub;
                        curSubLen = curSub.length();
                        // The tail was counted in layout and will be counted again when re-laid
                        // out with the next chunk.
                        totalFileLen -= curSubLen;
                    } else {
                        file = "";
                    }
                }
                file = file + line + "\n";
                line = br.readLine();
            }
            file = file.trim();
            if (file.length() != 0) {
                if (correspondingPage == -1) {
                    correspondingPage = mPages.size();
                }
                String curSub = layout(file);
                if (curSub != null) {
                    addPage(curSub);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    public CharSequence get(final int index) {
        if (index >= 0 && index < mPages.size()) {
            return mPages.get(index);
        } else return null;
    }

    public int getCorrespondingPage() {
        return correspondingPage;
    }

    /**
     * Returns the internal list itself, so changes by the caller affect this object.
     */
    public List<Long> getCutIndexes() {
        return cutIndexes;
    }

    public List<CharSequence> getPages() {
        return mPages;
    }

    public Boolean isUnsupportedFormat() {
        return isUnsupportedFormat;
    }

    public int size() {
        return mPages.size();
    }
}
