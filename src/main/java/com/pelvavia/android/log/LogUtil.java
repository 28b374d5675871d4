/*
 * Forwards log calls to android.util.Log. For errors only, it also keeps a timestamped text, with
 * the stack trace, in a shared list. sendErrorLogToServer posts a snapshot of that list as a JSON
 * array on a background thread. The sent entries are removed only when the server answers 200, so
 * a failed post leaves them for the next call.
 */
package com.pelvavia.android.log;

import android.util.Log;

import com.pelvavia.android.http.request.BaseRequest;
import com.pelvavia.android.http.response.BaseResponse;
import com.pelvavia.android.util.HttpParams;
import com.pelvavia.android.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Logs to android.util.Log. Errors are also kept until sendErrorLogToServer has sent them.
 */
public final class LogUtil {
	/**
	 * Every access is synchronized on this list, because error and the sender thread reach it from
	 * different threads.
	 */
	private static final List<String> mErrors = new ArrayList<String>();

	private LogUtil() {
	}

	public static void verbose(String tag, String message) {
		Log.v(tag, message);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}

	public static void warn(String tag, Throwable e) {
		Log.w(tag, e);
	}

	public static void warn(String tag, String message, Throwable e) {
		Log.w(tag, message, e);
	}

	public static void error(String tag, String message) {
		error(tag, message, null);
	}

	public static void error(String tag, Throwable e) {
		error(tag, String.valueOf(e), e);
	}

	public static void error(String tag, String message, Throwable e) {
		Log.e(tag, message, e);
		synchronized (mErrors) {
			// Each entry holds the UTC time, the tag and the message, with the stack trace on
			// following lines when an exception is given.
			mErrors.add(StrUtil.getUTCTimeString() + " " + tag + ": " + message
					+ (e == null ? "" : "\n" + Log.getStackTraceString(e)));
		}
	}

	/**
	 * Posts the kept errors from a background thread and drops those the server took.
	 */
	public static void sendErrorLogToServer() {
		final List<String> errors;
		synchronized (mErrors) {
			if (mErrors.isEmpty()) {
				return;
			}
			// The copy lets the thread post outside the lock while new errors keep arriving.
			errors = new ArrayList<String>(mErrors);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				BaseRequest request = new BaseRequest("POST", HttpParams.getLogUrl(),
						new JSONArray(errors).toString());
				BaseResponse response = request.execute();
				if (response != null && response.isStatusOk()) {
					synchronized (mErrors) {
						mErrors.removeAll(errors);
					}
				}
			}
		}, "Error Log Thread").start();
	}
}
