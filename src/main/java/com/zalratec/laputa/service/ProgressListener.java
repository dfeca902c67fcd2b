/*
 * Three callbacks that a download reports through; progress comes as a value together with its
 * maximum.
 */
package com.zalratec.laputa.service;

import com.zalratec.laputa.model.DownloadTask;

/**
 * Told how a download goes: its progress, its end, and which task is being worked on.
 */
public interface ProgressListener {

	void onProgressValueChange(int progress, int max);

	void onDownloadComplete(boolean success);

	void onPassCurrentTask(DownloadTask task);
}
