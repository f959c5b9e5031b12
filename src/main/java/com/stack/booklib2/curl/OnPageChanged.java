/*
 * Callback that reports a page change with its page number and a type code.
 */
package com.stack.booklib2.curl;

public interface OnPageChanged {
	public void pageChanged(int pageNo, int type);
}
