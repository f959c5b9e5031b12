/*
 * Stores a saved reading position as the book, page, quoted text and start index, written to and
 * read from JSON with Gson. Because the whole Book is embedded, a bookmark's JSON also carries all
 * of that book's metadata.
 */
package com.stack.booklib2;

import com.google.gson.Gson;

public class Bookmark {

    private Book book;
    private int page;
    private String quotation;
    private Long bookmarkStartIndex;
	/**
	 * Public and starting at 0; no constructor or setter here sets it, but Gson still writes and
	 * reads it.
	 */
	public long tm=0;

    /**
     * The index is kept boxed, so it may be null, unlike page.
     */
    public Bookmark(Book book, String quotation, int page, Long index) {
		this.quotation = quotation;
        this.page = page;
        this.bookmarkStartIndex = index;
        this.book = book;
    }

    public static Bookmark parseJson(String jsonString) {
        return new Gson().fromJson(jsonString, Bookmark.class);
    }

    public Book getBook() {
        return book;
    }

    public Long getBookmarkStartIndex() {
        return bookmarkStartIndex;
    }

    public String getJsonString() {
        return new Gson().toJson(this);
    }

    public int getPage() {
        return page;
    }

    public String getQuotation() {
        return quotation;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public void setBookmarkStartIndex(Long bookmarkStartIndex) {
        this.bookmarkStartIndex = bookmarkStartIndex;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

	@Override
	public String toString() {
		return "Bookmark{" +
				"book=" + book +
				", quotation='" + quotation + '\'' +
				", page=" + page +
				", bookmarkStartIndex=" + bookmarkStartIndex +
				'}';
	}
}
