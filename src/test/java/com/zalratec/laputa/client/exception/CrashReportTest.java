/*
 * Tests that an uncaught exception on any thread leads to the bug report screen, and that
 * confirming on that screen mails the stack trace. Setting up AboutActivity before the worker
 * throws is what leaves the app's handler as the thread default. The test restores the previous
 * default afterwards so later tests in the same JVM are not routed to it.
 */
package com.zalratec.laputa.client.exception;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.ui.AboutActivity;
import com.zalratec.laputa.client.ui.BugReportActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	/**
	 * Captured when the test instance is built, before the activity setup replaces the default
	 * handler.
	 */
	private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(previous);
	}

	@Test
	public void uncaughtExceptionIsMailedFromTheBugReportScreen() throws Exception {
		Robolectric.buildActivity(AboutActivity.class).setup();

		// The message is unique, so the trace in the report can be matched to this throw.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("crash-report-probe");
			}
		});
		worker.start();
		// join returns only after the worker has died and the default handler has run on it.
		worker.join();

		Application app = RuntimeEnvironment.getApplication();
		Intent report = shadowOf(app).getNextStartedActivity();
		assertNotNull(report);
		assertEquals(BugReportActivity.class.getName(), report.getComponent().getClassName());
		// The report is started from the application context, outside any activity, which needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((report.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		String trace = report.getStringExtra("laputa.starktrack");
		assertTrue(trace, trace.contains("IllegalStateException: crash-report-probe"));
		// The trace must include the test class, because the throwing Runnable is an inner class
		// of it.
		assertTrue(trace, trace.contains("CrashReportTest"));

		// The report intent is given to BugReportActivity as if the system had started it.
		BugReportActivity screen = Robolectric.buildActivity(BugReportActivity.class, report).setup().get();
		screen.findViewById(R.id.btn_cconfirm).performClick();

		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		// The recipients come from the bug_report_emails resource array.
		assertArrayEquals(app.getResources().getStringArray(R.array.bug_report_emails),
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The body ends with the trace, so other text may come before it.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(trace));
		assertTrue(screen.isFinishing());
	}
}
