/*
 * Scrapes a book catalogue site's HTML with Jsoup and turns it into lists of Book, Author and
 * BookCategory objects. Books whose main page offers no reading are looked up again on the host in
 * util.love_host. The search methods also leave results on the instance (title, pagesNum,
 * letters), so callers read those getters after the matching search returns. getSearchState turns
 * a shared preference into an fge=1 parameter for search and info links. Every network call blocks
 * and throws IOException, and Android forbids network access on the main thread, so these methods
 * must run off it.
 */
package com.stack.booklib2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Api {

	private Context context;

	public static final String LIB3 = "http://www.litmir.co",
			LOVEREAD = "loveread";
	/**
	 * Both start at 1; in this class only startBooksInfoSearch changes pagesNum, taking it from
	 * the last pager link.
	 */
	private Integer pagesNum = 1, currentPage = 1;
	/**
	 * Replaced by each startAlphabetSearch call with "prefix_start_end" group entries for the
	 * author list it returned.
	 */
	private ArrayList<String> letters;
	/**
	 * Heading of the last page scraped by startBooksInfoSearch or searchByAuthor, or the
	 * books_found string when the page had none.
	 */
	private String title;

	public Api(Context context) {
		this.context = context;
	}

	/**
	 * Marks the book closed before the lookup, so it stays closed if the host returns an empty or
	 * malformed JSON array. On a hit it uses the first result's id for the cover and reader URLs
	 * and reads the page count from the reader's navigation. It then replaces the book's id and
	 * flags it as coming from this host.
	 */
	private Book getDataFromLoveread(Book book) throws IOException {

		book.setIsClosedByRightholder(true);
		Connection.Response response;
		response = Jsoup.connect(util.love_host + "/sa3.php").timeout(20000)
				.method(Connection.Method.POST).data("code", "YOUR_LOVEREAD_CODE")
				.data("text", book.getTitle())
				.data("author", book.getAuthor().getName())
				.postDataCharset("UTF8").execute();
		if (response.statusCode() == HttpURLConnection.HTTP_OK) {
			String text = response.body();
			JSONArray jsonarray;
			String id = "";
			Boolean error = true;
			try {
				jsonarray = new JSONArray(text);
				if (jsonarray.length() > 0) {
					JSONObject jsonobject = jsonarray.getJSONObject(0);
					// Concatenation turns the int id into text, e.g. 123 becomes "123", for reuse
					// in the URLs below.
					id = id + jsonobject.getInt("id");
					error = false;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			if (!error) {
				book.setIsClosedByRightholder(false);
				book.setCoverImageUrl(util.love_host + "/cover.php?id=" + id
						+ "&sz=");
				String link = util.love_host + "/read_book.php?id=" + id;
				Document j = null;
				Log.i("***LOVEREAD", "LINK:" + link);
				j = Jsoup.connect(link).timeout(20000).get();
				// The page count comes from the second-to-last navigation element, so the final
				// element is skipped; a page with fewer than two such elements throws.
				Elements epages = j.select(".navigation a, .navigation span");
				book.setPages(Integer.parseInt(epages.get(epages.size() - 2)
						.text()));
				// setId moves the previous id into eid before overwriting, and getCoverImageUrl
				// later appends that eid.
				book.setId((long) Integer.parseInt(id));
				book.setReadingUrl(link);
				book.setIsFromLib2(true);
			}
		}

		return book;
	}

	/**
	 * Each paragraph must hold a link whose href carries the author id after the first '='; for
	 * example "...?a=42" gives 42. A paragraph with no link or a non-numeric id throws.
	 */
	public ArrayList<Object> getAuthorsRaiting(String URL) throws IOException {
		Document j;
		j = Jsoup.connect(URL).timeout(20000).get();
		Elements p = j.select("p");
		ArrayList<Object> authors = new ArrayList<Object>();

		for (int i = 0; i < p.size(); i++) {
			Element link = p.get(i).select("a").get(0);
			Author author = new Author();
			author.setName(link.text());
			author.setId(Long.parseLong(link.attr("href").split("=")[1]));

			authors.add(author);
		}

		return authors;

	}

	/**
	 * Builds the info URL from the id, an optional qid and the fge flag, then fills in categories
	 * and a cover from the main host. The book is returned directly only when the cover link is
	 * the only link in its parent and does not point to outbuy.php. Every other case goes through
	 * getDataFromLoveread.
	 */
	public Book getBookInfo(Book book) throws IOException {
		Document j = null;
		// get book data
		String link = Book.INFO_BASE_URL + book.getId();
		if (book.getQid() != null) {
			link += "&qid=" + book.getQid();
		}
		int fg_es_state = getSearchState();

		if (fg_es_state == 1) {
			link += "&fge=" + fg_es_state;
		}

		System.out.println("***BOOK INFO LINK:" + link);
		j = Jsoup.connect(link).timeout(20000).get();
		// get categories list
		Elements categories = j.getElementsByAttributeValue("itemprop",
				"category genre");
		ArrayList<BookCategory> list = new ArrayList<BookCategory>();
		for (int i = 0; i < categories.size(); i++) {
			// The category id is the number after '=' in the genre link's href.
			list.add(new BookCategory(categories.get(i).text(), Integer
					.parseInt(categories.get(i).attr("href").split("=")[1])));
		}
		book.setCategories(list);
		// get cover url
		Elements cover = j.select("a:has(.imglink)");
		if (cover.size() > 0) {
			String url = cover.select(".imglink").get(0).attr("src");
			// A slash is added only when missing; for example "img/1.jpg" becomes host +
			// "/img/1.jpg".
			book.setCoverImageUrl(util.ereading_host
					+ (url.startsWith("/") ? "" : "/") + url);
			if (cover.first().parent().select("a").size() == 1) {
				if (cover.get(0).attr("href").contains("outbuy.php")) {
					return getDataFromLoveread(book);

				}

				return book;
			}
		}

		return getDataFromLoveread(book);
	}

	/**
	 * @return the currentPage
	 */
	public Integer getCurrentPage() {
		return currentPage;
	}

	/**
	 * @return the letters
	 */
	public ArrayList<String> getLetters() {
		return letters;
	}

	/**
	 * @return the pagesNum
	 */
	public Integer getPagesNum() {
		return pagesNum;
	}

	/**
	 * Returns 1 when the util.KEY_FG_ERIDING preference is on, or when it is unset (it defaults to
	 * true); otherwise returns 0.
	 */
	int getSearchState() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (pref.getBoolean(util.KEY_FG_ERIDING, true)) {
			return 1;
		}
		return 0;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	public ArrayList<Object> getTopBooks(String URL) throws IOException {
		Connection.Response response;
		response = Jsoup.connect(URL).ignoreContentType(true).execute();
		response.body();
		ArrayList<Object> books = new ArrayList<Object>();

		return books;
	}

	/**
	 * Turns an author page's #zebra table into a mixed list. Header rows become String section
	 * labels; rows with .bookrecord links become Book objects. The page author's id is read after
	 * the first '=' in the URL, and the h1 text doubles as that author's name.
	 */
	public ArrayList<Object> searchByAuthor(String URL) throws IOException {
		Document j;
		j = Jsoup.connect(URL).timeout(20000).get();

		Elements others = j.select("#zebra tr");
		title = j.select("h1").text();
		if (title == null || title.length() == 0) {
			title = context.getString(R.string.books_found);
		}
		ArrayList<Object> list = new ArrayList<Object>();
		Author pageAuthor = new Author(Long.parseLong(URL.split("=")[1]), title);
		for (int i = 0; i < others.size(); i++) {
			if (others.get(i).select("th").size() != 0) {
				// Strips a fixed '+'-prefixed five-character word from the header text before it
				// is used as a label.
				list.add(others.get(i).text()
						.replace("+" + '\u043F' + '\u043E' + '\u043B' + '\u043A'+'\u0430', ""));
			} else {
				Book book = new Book();
				Elements tmp = others.get(i).select(".bookrecord a");
				if (tmp.size() == 0) {
					continue;
				}
				
				
				book.setAuthor(pageAuthor);
				int shift = 0;
				// A first link to bookbyauthor.php gives this row its own author, so the title
				// link moves to index 1.
				if (tmp.get(0).attr("href").contains("bookbyauthor.php")) {
					book.setAuthor(new Author(Long.parseLong(tmp.get(0)
							.attr("href").split("=|&")[1]), tmp.get(0).text()));
					shift = 1;
				}
				book.setTitle(tmp.get(shift).text());
				book.setDescription(tmp.get(shift).attr("title"));
				// Splitting on '=' or '&' alternates keys and values. For example
				// "book.php?book=10&qid=5" gives ["book.php?book", "10", "qid", "5"], so index 1
				// is the id and index 3 is the qid when present.
				String[] query = tmp.get(shift).attr("href").split("=|&");
				book.setId(Long.parseLong(query[1]));
				if (query.length > 3) {
					book.setQid(Long.parseLong(query[3]));
				}
				
				
				list.add(book);
			}
		}

		return list;
	}

	/**
	 * The query is appended to the URL exactly as passed, together with the page number and, when
	 * enabled, fge=1.
	 */
	public ArrayList<Object> searchByKeyword(String query, int PAGE)
			throws IOException {
		String url = util.ereading_host + "/?query=" + query + "&page=" + PAGE;
		int fg_es_state = getSearchState();

		if (fg_es_state == 1) {
			url += "&fge=" + fg_es_state;
		}

		return startBooksInfoSearch(url);
	}

	public void setCurrentPage(Integer currentPage) {
		this.currentPage = currentPage;
	}

	/**
	 * @param pagesNum
	 *            the pagesNum to set
	 */
	public void setPagesNum(Integer pagesNum) {
		this.pagesNum = pagesNum;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Keeps only non-empty links to bookbyauthor.php and groups consecutive authors by the first
	 * two characters of their names. Each group becomes "prefix_start_end", where end is one past
	 * its last index. For example, names "Ab1", "Ab2" and "Cd1" give "Ab_0_2" and "Cd_2_3". A name
	 * shorter than two characters throws.
	 */
	public ArrayList<Object> startAlphabetSearch(String URL) throws IOException {
		Document j = Jsoup.connect(URL).timeout(30000).get();
		Elements p = j.select("td a");

		ArrayList<Object> authors = new ArrayList<Object>();
		Log.i("***API", "URL:" + URL + " SZ:" + p.size());
		letters = new ArrayList<String>();
		String bookmark = "";
		int start = 0;
		for (int i = 0; i < p.size(); i++) {
			if (p.get(i).text() == null || p.get(i).text().length() == 0
					|| !p.get(i).attr("href").contains("bookbyauthor.php")) {
				continue;
			}

			Author author = new Author();
			author.setName(p.get(i).text());
			author.setId(Long.parseLong(p.get(i).attr("href").split("=")[1]));

			authors.add(author);
			String str = author.getName().substring(0, 2);
			if (!str.equals(bookmark)) {
				if (bookmark.length() != 0) {
					letters.add(bookmark + "_" + start + "_"
							+ (authors.size() - 1));
				}
				start = authors.size() - 1;
				bookmark = str;
			}
		}
		if (bookmark.length() != 0) {
			letters.add(bookmark + "_" + start + "_" + authors.size());
		}

		return authors;

	}

	/**
	 * In each .bookrecord, the first link is the author, the second is the title, and any further
	 * links are categories; a record with fewer than two links throws. The title falls back to the
	 * books_found string when the page has none.
	 */
	public ArrayList<Object> startBooksInfoSearch(String link)
			throws IOException {
		Document j = null;
		Log.i("***SEARCH INFO", "LINK:" + link);
		j = Jsoup.connect(link).timeout(20000).get();

		Elements others = j.select(".bookrecord");
		Elements notEIB = j.select(".downloadhide");
		Elements links = j.select("center p a");
		// -----get title of search ----//
		title = j.select("center font").text();
		if (title == null || title.length() == 0) {
			title = context.getString(R.string.books_found);
		}
		if (!links.isEmpty()){
			// When the page has no pager links, pagesNum keeps its previous value.
			pagesNum = Integer.parseInt(links.get(links.size()-1).text());
		}

		ArrayList<Object> list = new ArrayList<Object>();

		for (int i = 0; i < others.size(); i++) {
			Book book = new Book();
			Elements p = others.get(i).select("a");
			Element authorLink = p.get(0);
			Element titleLink = p.get(1);
			
			if (p.size() > 2) {
				ArrayList<BookCategory> list1 = new ArrayList<BookCategory>();
				for (int j1 = 2; j1 < p.size(); j1++) {
					list1.add(new BookCategory(p.get(j1).text(), Integer
							.parseInt(p.get(j1).attr("href").split("=")[1])));
				}
				book.setCategories(list1);
			}
			book.setTitle(titleLink.text());
			String[] query = titleLink.attr("href").split("=|&");
			book.setId(Long.parseLong(query[1]));
			if (query.length > 3) {
				book.setQid(Long.parseLong(query[3]));
			}
			book.setDescription(titleLink.attr("title"));
			book.setAuthor(new Author(Long.parseLong(authorLink.attr("href").split(
					"=")[1]), authorLink.text()));
			
			list.add(book);
		}

		return list;
	}

}
