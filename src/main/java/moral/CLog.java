/*
 * Routes library log messages to Android's log and to an optional IJavaScriptInterface sink, which
 * stores debug and service logs and reads them back. The level methods all funnel into
 * writeDebugLog. It does nothing outside a debug build and tags each message with the file and
 * line of the first stack frame outside the logging classes, optionally followed by a stack trace.
 * Sink calls run under the read lock, and setJavascriptInterface swaps the sink under the write
 * lock.
 */
package moral;

import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class CLog {	
	public static final String TAG = "MORAL";
	/**
	 * Classes whose frames are passed over when finding the caller; they are matched by exact
	 * class name.
	 */
	private static final List<Class> NO_TRACE_CLASSES;
	private static final ReadWriteLock READ_WRITE_LOCK;
	/**
	 * Null until setJavascriptInterface is called; while it is null, every sink call is skipped.
	 */
	private static IJavaScriptInterface fgJavascriptInterface;
	static {
		NO_TRACE_CLASSES = new CopyOnWriteArrayList<Class>();
		NO_TRACE_CLASSES.add(Thread.class);
		NO_TRACE_CLASSES.add(CLog.class);
		NO_TRACE_CLASSES.add(CMailboxAccesser.CWebDAVLogger.class);
		
		try {
			// Looked up by name so that a runtime without this class only loses this entry instead
			// of failing class initialization.
			NO_TRACE_CLASSES.add(Class.forName("dalvik.system.VMStack"));
		} catch (Throwable throwable) {}
		
		READ_WRITE_LOCK = new ReentrantReadWriteLock();
		fgJavascriptInterface = null;
	}
	
	private CLog() {}
	
	static void	wtf(String in_message) {
		writeDebugLog(Log.ASSERT, in_message, false, null);
	}
	
	static void wtfWithException(String in_message, Throwable in_throwable){
		writeDebugLog(Log.ASSERT, in_message, true, in_throwable	);
	}

	static void	wtfWithTrace(String in_message, boolean in_trace) {
		writeDebugLog(Log.ASSERT, in_message, in_trace, null);
	}

	public static void d(String in_message) {
		writeDebugLog(Log.DEBUG, in_message, false, null);
	}

	public static void e(String in_message) {
		writeDebugLog(Log.ERROR, in_message, false, null);
	}

	/* not public */static void e(String in_message, Throwable in_throwable) {
		writeDebugLog(Log.ERROR, in_message, true, in_throwable);
	}

	public static void e(String in_message, boolean in_trace) {
		writeDebugLog(Log.ERROR, in_message, in_trace, null);
	}

	public static void i(String in_message) {
		writeDebugLog(Log.INFO, in_message, false, null);
	}

	public static void readDebugLog(int in_maxReadCount,
			IPipedDebugLogOutput in_output) {
		// In a non-debug build the output is closed at once and nothing is read.
		if (!CBuildConfig.instance().isDebug()) {
			in_output.close();
			return;
		}

		try {
			READ_WRITE_LOCK.readLock().lock();
			if (fgJavascriptInterface != null) {
				fgJavascriptInterface.readDebugLog(in_maxReadCount, in_output);
			}
		} finally {
			READ_WRITE_LOCK.readLock().unlock();
		}
	}

	/**
	 * Unlike readDebugLog, this has no debug-build check, so service logs stay readable in any
	 * build.
	 */
	public static void readServiceLog(int in_maxReadCount,
			IPipedServiceLogOutput in_output) {
		try {
			READ_WRITE_LOCK.readLock().lock();
			if (fgJavascriptInterface != null) {
				fgJavascriptInterface.readServiceLog(in_maxReadCount, in_output);
			}
		} finally {
			READ_WRITE_LOCK.readLock().unlock();
		}
	}

	static void setJavascriptInterface(IJavaScriptInterface in_interface) {
		try {
			READ_WRITE_LOCK.writeLock().lock();
			fgJavascriptInterface = in_interface;
		} finally {
			READ_WRITE_LOCK.writeLock().unlock();
		}
	}

	public static void	setMaximumNumberOfDebugLogs(int in_maxCount) {
		try {
			READ_WRITE_LOCK.readLock().lock();
			if (fgJavascriptInterface != null) {
				fgJavascriptInterface.setMaximumNumberOfDebugLogs(in_maxCount);
			}
		} finally {
			READ_WRITE_LOCK.readLock().unlock();
		}
	}

	public static void	setMaximumNumberOfServiceLogs(int in_maxCount) {
		try {
			READ_WRITE_LOCK.readLock().lock();
			if (fgJavascriptInterface != null) {
				fgJavascriptInterface.setMaximumNumberOfServiceLogs(in_maxCount);
			}
		} finally {
			READ_WRITE_LOCK.readLock().unlock();
		}
	}

	public static void showDebugLog(int in_maxReadCount) {
		try {
			READ_WRITE_LOCK.readLock().lock();
			if (fgJavascriptInterface != null) {
				// Adapter that echoes each stored entry to logcat at its own priority; close has
				// nothing to release.
				IPipedDebugLogOutput debugLogOutput = new IPipedDebugLogOutput() {
					public void close() {
					}
					public void write(CDebugLog debugLog) {
						Log.println(debugLog.priority(), TAG, debugLog.toString());
					}
				};
				fgJavascriptInterface.readDebugLog(in_maxReadCount, debugLogOutput);
			}
		} finally {
			READ_WRITE_LOCK.readLock().unlock();
		}
	}

	public static void v(String in_message) {
		writeDebugLog(Log.VERBOSE, in_message, false, null);
	}

	public static void w(String in_message) {
		writeDebugLog(Log.WARN, in_message, false, null);
	}

	/* not public */static void w(String in_message, Throwable in_throwable) {
		writeDebugLog(Log.WARN, in_message, true, in_throwable);
	}

	/* not public */
	static void writeDebugLog(int in_priority, String in_file, int in_line,
			String in_message) {
		if (!CBuildConfig.instance().isDebug()) {
			return;
		}
		// Log.isLoggable defaults to INFO and above, so d and v output is dropped here unless the
		// tag's level is lowered.
		if (!Log.isLoggable(TAG, in_priority)) {
			return;
		}

		try {
			READ_WRITE_LOCK.readLock().lock();
			if (in_file == null) {
				Log.println(in_priority, TAG, in_message);
				if (fgJavascriptInterface != null) {
					fgJavascriptInterface.writeDebugLog(in_priority, "", 0, in_message);
				}
			} else {
				Log.println(in_priority, TAG, in_file + ":" + in_line + " " + in_message);
				if (fgJavascriptInterface != null) {
					fgJavascriptInterface.writeDebugLog(in_priority,  in_file,  in_line, in_message);
				}
			}
		} finally {
			READ_WRITE_LOCK.readLock().unlock();
		}
	}

	/* not public */static void writeDebugLog(int in_priority, String in_message,
			boolean in_trace, Throwable in_throwable) {
		if (!CBuildConfig.instance().isDebug()) {
			return;
		}
		
		// traceIndex keeps the caller frame's position so the plain trace below can start there;
		// it stays -1 if every frame belongs to a skipped class.
		int traceIndex = -1;
		String fileName = null;
		int line = -1;
		List<StackTraceElement> stackTrace = Arrays.asList(Thread
				.currentThread().getStackTrace());
		Iterator<StackTraceElement> it = stackTrace.iterator();
		int i = 0;
		// Walks from the top of the stack and stops at the first frame whose class is not in
		// NO_TRACE_CLASSES, taking that frame's file and line.
		while (it.hasNext()) {
			StackTraceElement element = it.next();
			boolean isNoTraceClass = false;
			Iterator<Class> noTraceClasses = NO_TRACE_CLASSES.iterator();
			while (noTraceClasses.hasNext()) {
				if (noTraceClasses.next().getName()
						.equals(element.getClassName())) {
					isNoTraceClass = true;
					break;
				}
			}
			if (!isNoTraceClass) {
				fileName = element.getFileName();
				line = element.getLineNumber();
				traceIndex = i;
				break;
			}
			i++;
		}
		i = 0;
		// StackTraceElement reports a negative line number when it is unknown or the method is
		// native, so such lines are logged as 0.
		if (line < 0) {
			line = 0;
		}
		writeDebugLog(in_priority, fileName, line, in_message);

		if (in_trace) {
			if (in_throwable == null) {
				// skip the logger's own frames, starting from the caller's frame
				Iterator<StackTraceElement> stackTraceIt = stackTrace
						.iterator();
				while (stackTraceIt.hasNext()) {
					StackTraceElement traceElement = stackTraceIt.next();
					// With traceIndex 3, frames 0 to 2 (the stack capture and logger frames) are
					// skipped and frames 3 onward are logged; with -1 every frame is logged.
					if (traceIndex < 0 || i >= traceIndex) {
						writeDebugLog(in_priority, fileName, line, "\tat "
								.concat(traceElement.toString()));
					}
					i++;
				}
			} else {
				StringWriter stringWriter = null;
				PrintWriter printWriter = null;
				try {
					stringWriter = new StringWriter();
					printWriter = new PrintWriter(stringWriter);
					in_throwable.printStackTrace(printWriter);
					stringWriter.flush();
					printWriter.flush();
					String traceString = stringWriter.toString();
					// Each line of the throwable's printed trace, including its Caused by
					// sections, becomes its own entry tagged with the caller's location.
					String[] lines = traceString.split("\\n");
					for (String traceLine : lines) {
						writeDebugLog(in_priority, fileName, line, traceLine);
					}
				} finally {
					if (printWriter != null) {
						printWriter.close();
					}
					if (stringWriter != null) {
						try {
							stringWriter.close();
						} catch (IOException e) {
							writeDebugLog(in_priority, fileName,
									line, "Failed to close StringWriter for writing debug log.");
							writeDebugLog(in_priority, fileName,
									line, e.getMessage());
						}
					}
				}
			}
		}
	}

	/* not public */static void writeServiceLog(String in_deviceIPAddress,
			String in_deviceModelName, String in_direction, String in_message) {
		// Service entries bypass logcat and the debug check; they go only to the sink and are
		// dropped while no sink is set.
		try {
			READ_WRITE_LOCK.readLock().lock();
			if (fgJavascriptInterface != null) {
				fgJavascriptInterface.writeServiceLog(in_deviceIPAddress,
						in_deviceModelName, in_direction, in_message);
			}
		} finally {
			READ_WRITE_LOCK.readLock().unlock();
		}
	}

}
