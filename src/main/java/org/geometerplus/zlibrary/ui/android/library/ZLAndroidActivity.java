/*
 * Starts the reading screen from an intent whose data path names the book file. On first creation
 * it asks the subclass for the application, passing that path; when an application already exists,
 * the book is opened in it at once. Later intents with a path open their book in the same
 * activity, and volume keys go to the reading view before the default handling.
 */
package org.geometerplus.zlibrary.ui.android.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.epub.ZLApplication;

import org.geometerplus.fbreader.fbreader.FBReader;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

/**
 * The reading activity's base: shows the reading layout and hands the intent's book to the engine.
 */
public abstract class ZLAndroidActivity extends Activity {
	protected String fileToOpen;
	protected ZLApplication mFBApplication;

	protected abstract ZLApplication createApplication(String fileName);

	private static String fileNameFromIntent(Intent intent) {
		final Uri data = intent.getData();
		return data != null ? data.getPath() : null;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		fileToOpen = fileNameFromIntent(getIntent());
		mFBApplication = ZLApplication.Instance();
		if (mFBApplication == null) {
			mFBApplication = createApplication(fileToOpen);
		} else {
			openFile(fileToOpen);
		}
		setContentView(R.layout.epub_main);
	}

	private void openFile(String fileName) {
		// A null path, from an intent without data, opens nothing.
		if (fileName != null) {
			((FBReader) mFBApplication).openBook(Book.getByFile(ZLFile.createFileByPath(fileName)), null);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final String fileName = fileNameFromIntent(intent);
		if (fileName != null) {
			fileToOpen = fileName;
			openFile(fileName);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			final View widget = findViewById(R.id.main_view);
			// Returning true keeps the key from its default handling; when the view is missing or
			// declines the key, the default handling applies.
			if (widget != null && widget.onKeyDown(keyCode, event)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
