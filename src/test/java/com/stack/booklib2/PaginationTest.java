/*
 * Checks the page cutter under Robolectric with native graphics. The test feeds it windows-1251
 * bytes and a size-16 paint on a 300 by 200 area, and passes the paint's font spacing as the line
 * height. One test cuts forty numbered lines followed by a site line. It checks the first and last
 * pages, that no page holds the site line, that a bookmark at a stored cut offset resolves to its
 * page, and that cutting again from the stored indexes gives identical pages. The other test
 * checks that a parser error line marks the book unsupported.
 */
package com.stack.booklib2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextPaint;

import com.stack.booklib2.pages.Pagination;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaginationTest {

	/**
	 * Forty numbered lines of about sixty characters each, enough to need more than two pages at
	 * this size and area.
	 */
	private static final String TEXT;

	static {
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 40; i++)
			text.append("Строка номер ").append(i).append(": немного текста, чтобы страница заполнилась.\n");
		TEXT = text.toString();
	}

	private static InputStream stream(String text) {
		// The cutter takes a byte stream, so the text is encoded as windows-1251 here, which gives
		// one byte per Cyrillic letter.
		return new ByteArrayInputStream(text.getBytes(Charset.forName("windows-1251")));
	}

	/**
	 * A new paint on each call, with text size 16; both the measuring paint and the line height
	 * taken from its font spacing depend on it.
	 */
	private static TextPaint paint() {
		TextPaint paint = new TextPaint();
		paint.setTextSize(16);
		return paint;
	}

	/**
	 * Every cut in this class uses the same area, line height and trailing arguments, so cut
	 * indexes from one cutter stay valid for another.
	 */
	private static Pagination paginate(String text, Bookmark bookmark) {
		return new Pagination(stream(text), bookmark, 300, 200, (int) paint().getFontSpacing(), paint(), 1, 0, true);
	}

	@Test
	public void theTextIsCutIntoPagesWithoutTheTrailingLinkAndTheBookmarkFindsItsPage() {
		Pagination pages = paginate(TEXT + "See more books at the site\n", null);
		assertTrue(pages.size() > 2);
		assertTrue(pages.get(0).toString().startsWith("Строка номер 1:"));
		assertTrue(pages.get(pages.size() - 1).toString().trim().endsWith("Строка номер 40: немного текста, чтобы страница заполнилась."));
		for (CharSequence page : pages.getPages())
			assertFalse(page.toString().contains("See more books"));
		assertFalse(pages.isUnsupportedFormat());

		// The second cut index is where the third page starts. A bookmark at that offset must
		// resolve to zero-based page 2, even though the bookmark is built with 3.
		Long startOfThird = pages.getCutIndexes().get(1);
		assertEquals(2, paginate(TEXT, new Bookmark(null, null, 3, startOfThird)).getCorrespondingPage());

		// cut again at the stored indexes, the same pages come out
		List<Double> stored = new ArrayList<>();
		for (Long cut : pages.getCutIndexes())
			stored.add(cut.doubleValue());
		// The constructor for stored indexes takes them as doubles, so the longs are converted
		// before cutting again with no bookmark.
		Pagination again = new Pagination(stored, stream(TEXT), null, 300, 200, (int) paint().getFontSpacing(), paint(), 1, 0, true);
		assertEquals(pages.size(), again.size());
		for (int i = 0; i < pages.size(); i++)
			assertEquals(pages.get(i).toString(), again.get(i).toString());
	}

	@Test
	public void aBrokenXmlBookIsUnsupported() {
		// A single line in the form of an XML parser error is enough to flag the format.
		assertTrue(paginate("XML error: Not well-formed (invalid token)\n", null).isUnsupportedFormat());
	}
}
