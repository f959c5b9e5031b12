package com.stack.booklib2;

/**
 * A genre of the library. Gson writes it inside Book, so the field names are JSON keys.
 */
public class BookCategory {

	/**
	 * The category page; the category id is appended, then "&page=N". MainActivity.checkServer
	 * points it at the chosen server.
	 */
	public static String BASE_URL = util.ereading_host + "/category.php?cat=";

	private String name;
	private int id;

	public BookCategory(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
