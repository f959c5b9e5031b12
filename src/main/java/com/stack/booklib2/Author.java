package com.stack.booklib2;

/**
 * An author of the library. Gson writes it inside Book, so the field names are JSON keys.
 */
public class Author {

	/**
	 * The author page; the author id is all that follows its only "=". MainActivity.checkServer
	 * points it at the chosen server.
	 */
	public static String BASE_URL = util.ereading_host + "/bookbyauthor.php?author=";

	private Long id;
	private String name;

	public Author() {
	}

	public Author(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}
}
