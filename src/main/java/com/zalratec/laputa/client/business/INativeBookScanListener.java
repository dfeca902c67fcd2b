/*
 * One callback that receives each native file submitted for import.
 */
package com.zalratec.laputa.client.business;

import com.zalratec.laputa.model.NativeFileInfo;

public interface INativeBookScanListener {
	void onImportSumbit(NativeFileInfo nativeBookInfo);
}
