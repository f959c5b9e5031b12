package com.stack.booklib2;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked document into a file path the reader can open.
 */
public class FilePath {

	/**
	 * A file Uri gives its own path. Any other Uri, such as the picker's content Uri, is copied
	 * into the cache folder and the copy's path is returned.
	 */
	public static String getPath(Context context, Uri uri) throws IOException {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();

		File file = new File(context.getCacheDir(), new File(uri.getLastPathSegment()).getName());
		InputStream in = context.getContentResolver().openInputStream(uri);
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			in.close();
			out.close();
		}
		return file.getAbsolutePath();
	}
}
