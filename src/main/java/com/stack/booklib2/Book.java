/*
 * Holds one book's metadata as filled in by Api and stored as JSON through Gson, and derives local
 * file paths and remote URLs from it. Files under DOWNLOAD_PATH are named from a sanitised title,
 * the id and an optional qid, so a book keeps the same .txt, .pdf and .json names. setId keeps the
 * replaced id in eid, and getCoverImageUrl builds its URL from id, isFromLib2 and eid.
 */
package com.stack.booklib2;

import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;

public class Book {

	public static String INFO_BASE_URL = util.ereading_host + "/book.php?book=";
	/**
	 * Computed once, when the class loads, from the external storage root.
	 */
	public static String DOWNLOAD_PATH = Environment
			.getExternalStorageDirectory().toString() + "/MyBookshelf/";

	/**
	 * eid is set only by setId and holds the id that the latest setId call replaced.
	 */
	private Long id, qid, eid;
	private String title, description;
	private Author author;
	private ArrayList<BookCategory> categories;
	private String readingUrl, downloadUrl;
	private ArrayList<Chapter> chapters;
	private String coverImageUrl;
	private Boolean isFromLib2 = false;
	private String currentFilePath;
	private int pages;
	/**
	 * Books start as windows-1251 unless setEncoding changes this.
	 */
	private Encoding encoding = Encoding.WINDOWS_1251;
	private Boolean isClosedByRightholder = false;

	public enum Encoding {
		UTF_8("utf-8"), WINDOWS_1251("windows-1251");
		private String encoding;

		private Encoding(String encoding) {
			this.encoding = encoding;
		}

		public String getEncoding() {
			return this.encoding;
		}
	}

	public Book() {
	}

	public Book(Long id, Long qid, String title, Author author,
			String description, ArrayList<BookCategory> categories,
			String readingUrl, String downloadUrl, ArrayList<Chapter> chapters,
			String coverImageUrl, int pages) {
		this.id = id;
		this.qid = qid;
		this.title = title;
		this.author = author;
		this.description = description;
		this.categories = categories;
		this.readingUrl = readingUrl;
		this.downloadUrl = downloadUrl;
		this.chapters = chapters;
		this.coverImageUrl = coverImageUrl;
		this.pages = pages;
	}

	public static Book parseJson(String jsonString) {
		return new Gson().fromJson(jsonString, Book.class);
	}

	@Override
	public String toString() {
		return "Book{" + "id=" + id + ", qid=" + qid + ", title='" + title
				+ '\'' + ", author=" + author + ", categories=" + categories
				+ ", readingUrl='" + readingUrl + '\'' + ", downloadUrl='"
				+ downloadUrl + '\'' + ", coverImageUrl='" + coverImageUrl
				+ '\'' + ", isFromLib2=" + isFromLib2 + ", currentFilePath='"
				+ currentFilePath + '\'' + ", pages=" + pages + ", encoding="
				+ encoding + ", isClosedByRightholder=" + isClosedByRightholder
				+ '}';
	}

	public Author getAuthor() {
		return author;
	}

	/**
	 * For example, title "A/B", id 7 and qid 3 give DOWNLOAD_PATH + "A_B_7_3.json"; without a qid
	 * the name is "A_B_7.json".
	 */
	public String getBookJsonPath() {
		String str = "";
		if (qid != null) {
			str = "_" + qid;
		}
		String URL = Book.DOWNLOAD_PATH + getFileTitle() + "_" + id + str + ".json";
		return URL;
	}

	public String getBookPDFPath() {
		String str = "";
		if (qid != null) {
			str = "_" + qid;
		}
		String URL = Book.DOWNLOAD_PATH + getFileTitle() + "_" + id + str + ".pdf";
		return URL;
	}

	/**
	 * String.valueOf turns a null title into "null"; both separators become '_' so a title cannot
	 * add directories.
	 */
	private String getFileTitle() {
		return String.valueOf(title).replace('/', '_')
				.replace(File.separatorChar, '_');
	}

	/**
	 * An id of 0 returns the stored currentFilePath instead of a built name; a null id throws when
	 * it is unboxed.
	 */
	public String getBookTXTPath() {
		if (id == 0) {
			return currentFilePath;
		}
		String str = "";
		if (qid != null) {
			str = "_" + qid;
		}
		String URL = Book.DOWNLOAD_PATH + getFileTitle() + "_" + id + str + ".txt";
		return URL;
	}

	public ArrayList<BookCategory> getCategories() {
		return categories;
	}

	/**
	 * Requires categories to be set; Api leaves them null for search results with no category
	 * links.
	 */
	public String[] getCategoriesNames() {
		String[] res = new String[categories.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = categories.get(i).getName();
		}

		return res;
	}

	public ArrayList<Chapter> getChapters() {
		return chapters;
	}

	public String[] getChaptersNames() {
		String[] res = new String[chapters.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = chapters.get(i).getName();
		}

		return res;
	}

	/**
	 * Ignores any value given to setCoverImageUrl and rebuilds the URL on every call, writing it
	 * back to the field. For example, id 5, isFromLib2 true and eid 9 give host +
	 * "/cover.php?book=5&fg=1&eid=9".
	 */
	public String getCoverImageUrl() {
		coverImageUrl = util.ereading_host + "/cover.php?book=" + id + "&fg="
				+ (isFromLib2 ? 1 : 0);
		if (eid != null) {
			coverImageUrl += "&eid=" + eid;
		}
		Log.i("***COVER", "URL:" + coverImageUrl);
		return coverImageUrl;
	}

	public String getCurrentFilePath() {
		return currentFilePath;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * For reading, returns readingUrl. Otherwise it builds a .txt link from the id, the author's
	 * first word and the title with spaces turned into underscores, each URL-encoded as
	 * windows-1251. For example, "First Last" and "My Book" give
	 * "/txt.php/<id>/First_-_My_Book.txt". Any exception, such as a null author, yields "".
	 */
	public String getDownloadLink(Boolean isReading) {
		if (isReading) {
			return readingUrl;
		}

		// get formated download url for ereading
		try {
			String url = util.ereading_host + "/txt.php/" + this.getId() + "/"
					+ URLEncoder.encode(author.getName().split(" ")[0], "windows-1251") + "_-_"
					+ URLEncoder.encode(title.replace(" ", "_"), "windows-1251")

					+ ".txt";
			return url;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	public Long getEID() {
		return eid;
	}

	public Encoding getEncoding() {
		return encoding;
	}

	public Long getId() {
		return id;
	}

	public Boolean getIsClosedByRightholder() {
		return isClosedByRightholder;
	}

	public Boolean getIsFromLib2() {
		return isFromLib2;
	}

	/**
	 * Gson writes every non-transient field, including the nested author, categories and chapters.
	 */
	public String getJsonString() throws JSONException {
		return new Gson().toJson(this);
	}

	public int getPages() {
		return pages;
	}

	public Long getQid() {
		return qid;
	}

	public String getReadingUrl() {
		return readingUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setAuthor(Author author) {
		this.author = author;
	}

	public void setCategories(ArrayList<BookCategory> categories) {
		this.categories = categories;
	}

	public void setChapters(ArrayList<Chapter> chapters) {
		this.chapters = chapters;
	}

	public void setCoverImageUrl(String coverImageUrl) {
		this.coverImageUrl = coverImageUrl;
	}

	public void setCurrentFilePath(String currentFilePath) {
		this.currentFilePath = currentFilePath;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setEncoding(Encoding encoding) {
		this.encoding = encoding;
	}

	/**
	 * The order matters: the old id must reach eid before it is overwritten.
	 */
	public void setId(Long id) {
		eid = this.id;
		this.id = id;
	}

	public void setIsClosedByRightholder(Boolean isClosedByRightholder) {
		this.isClosedByRightholder = isClosedByRightholder;
	}

	public void setIsFromLib2(Boolean isFromLib2) {
		this.isFromLib2 = isFromLib2;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	public void setQid(Long qid) {
		this.qid = qid;
	}

	public void setReadingUrl(String readingUrl) {
		this.readingUrl = readingUrl;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * A named link within a book, stored with the book and serialised on its own through Gson.
	 */
	public static class Chapter {

		private String name;
		private String link;

		public Chapter(String name, String link) {
			this.name = name;
			this.link = link;
		}

		public static Chapter parseJson(String jsonString) throws JSONException {
			return new Gson().fromJson(jsonString, Chapter.class);
		}

		@Override
		public String toString() {
			return "Chapter [name=" + name + ", link=" + link + "]";
		}

		public String getJsonString() throws JSONException {
			return new Gson().toJson(this);
		}

		public String getLink() {
			return link;
		}

		public String getName() {
			return name;
		}

		public void setLink(String link) {
			this.link = link;
		}

		public void setName(String name) {
			this.name = name;
		}

	}
}
