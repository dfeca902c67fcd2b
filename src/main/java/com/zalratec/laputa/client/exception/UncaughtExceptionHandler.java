package com.zalratec.laputa.client.exception;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.zalratec.laputa.client.ui.BugReportActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Default handler for uncaught exceptions: opens the bug-report screen in a new task with the
 * stack trace, then ends the process.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Context mContext;

	public UncaughtExceptionHandler(Context context) {
		// The application context, so the handler keeps no finished screen alive.
		mContext = context.getApplicationContext();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));

		Intent intent = new Intent(mContext, BugReportActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("laputa.starktrack", trace.toString());
		mContext.startActivity(intent);

		Process.killProcess(Process.myPid());
	}
}
