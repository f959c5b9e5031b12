/*
 * Checked exception whose getMessage always returns one fixed availability notice.
 */
package com.stack.booklib2.exceptions;

public class LitresException extends Exception {
	@Override
	public String getMessage() {
		return "Book available only on litres";
	};
}
