/*
 * Callbacks for a native book scan and import: the scan's start, completion or cancellation, each
 * file submitted for import, and the final count once submission finishes.
 */
package com.zalratec.laputa.client.business;

import com.zalratec.laputa.model.NativeDirInfo;
import com.zalratec.laputa.model.NativeFileInfo;

public interface INativeBookImportListener {
	void onImportSumbit(NativeFileInfo nativeBookInfo);

	void OnSubmitImportBookComplete(NativeDirInfo nativeBookDirs, int count);

	void OnScanComplete(NativeDirInfo nativeBookDirs, boolean isUpdate);

	void OnScanBegin(String dir);

	void OnScanCancel();
}
