package unnamed;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Saves the stack trace of every uncaught exception as a text file in a folder of external
 * storage, then hands the exception on to the handler that was the default before.
 */
public class CustomizedExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler defaultHandler;
	private final String folder;

	public CustomizedExceptionHandler(String folder) {
		this.folder = folder;
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), folder);
			dir.mkdirs();
			FileWriter writer = new FileWriter(new File(dir, "trace_" + System.currentTimeMillis() + ".txt"));
			writer.write(trace.toString());
			writer.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, e);
	}
}
