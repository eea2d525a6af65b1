package c.t.t;

import android.util.Log;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log. Messages take "{}" placeholders; a trailing Throwable is printed with its stack
 * trace. Every message goes to android.util.Log and, while a log file is set, is appended to it.
 */
public class AppLog {
	private static final String TAG = "OneSync";
	private static volatile File logFile;

	/**
	 * Null stops writing to a file.
	 */
	public static void setLogFile(File file) {
		logFile = file;
	}

	public static boolean isDebugEnabled() {
		return true;
	}

	public static void trace(String format, Object... args) {
		write(Log.VERBOSE, format, args);
	}

	public static void debug(String format, Object... args) {
		write(Log.DEBUG, format, args);
	}

	public static void info(String format, Object... args) {
		write(Log.INFO, format, args);
	}

	public static void log(String format, Object... args) {
		write(Log.INFO, format, args);
	}

	public static void warn(String format, Object... args) {
		write(Log.WARN, format, args);
	}

	public static void error(String format, Object... args) {
		write(Log.ERROR, format, args);
	}

	public static void e(String format, Object... args) {
		write(Log.ERROR, format, args);
	}

	private static void write(int priority, String format, Object... args) {
		FormattingTuple tuple = MessageFormatter.arrayFormat(format, args);
		String message = tuple.getMessage();
		if (tuple.getThrowable() != null) {
			message = message + '\n' + Log.getStackTraceString(tuple.getThrowable());
		}
		Log.println(priority, TAG, message);

		File file = logFile;
		if (file != null) {
			synchronized (AppLog.class) {
				try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
					out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + message);
				} catch (IOException ignored) {
					// logging must never break the app
				}
			}
		}
	}
}
