/*
 * Serializable record of one download or update job for a NetCategoryInfo. It carries a retry
 * counter, a task type, a notification id and a pair of progress counters. The constructor starts
 * with zero retries and a fixed notification id. Two tasks are equal when their category infos are
 * equal, so List lookups and removals match tasks by category alone.
 */
package com.zalratec.laputa.model;

import com.zalratec.areader.R;
import com.zalratec.laputa.model.netdata.NetCategoryInfo;

import java.io.Serializable;

public class DownloadTask implements Serializable {

	private static final long serialVersionUID = 2581444571660044335L;

	public final static int TASK_TYPE_UPDATE = 1;
	public final static int TASK_TYPE_DOWNLOAD = 2;

	public final static int DOWNLOAD_LIMITED_TIME = 5;

	private NetCategoryInfo netCategoryInfo;
	private int retryCount;
	private int taskType;
	private int notifiId;
	private int currentProgressValue;
	private int totalProgressValue;

	public DownloadTask(NetCategoryInfo netCategoryInfo, int taskType) {
		setNetCategoryInfo(netCategoryInfo);
		setRetryCount(0);
		setTaskType(taskType);
		// Each new task starts with the id of R.id.customProgressBar until setNotifiId replaces
		// it.
		setNotifiId(R.id.customProgressBar);
	}

	public boolean equals(Object o) {
		if (o instanceof DownloadTask) {
			DownloadTask t = (DownloadTask) o;
			// Ignores task type, retries and progress, so an update task and a download task for
			// the same category are equal.
			return t.netCategoryInfo.equals(netCategoryInfo);
		}
		return false;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * Adds one per call. Callers compare getRetryCount against their own limit.
	 */
	public void incRetryCount() {
		this.retryCount += 1;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setNetCategoryInfo(NetCategoryInfo info) {
		this.netCategoryInfo = info;
	}

	public NetCategoryInfo getNetCategoryInfo() {
		return netCategoryInfo;
	}

	public void setTaskType(int type) {
		this.taskType = type;
	}

	public int getTaskType() {
		return taskType;
	}

	public void setNotifiId(int notifiId) {
		this.notifiId = notifiId;
	}

	public int getNotifiId() {
		return notifiId;
	}

	public void setCurrentProgressValue(int value) {
		this.currentProgressValue = value;
	}

	public int getCurrentProgressValue() {
		return currentProgressValue;
	}

	/**
	 * Adds a delta rather than setting a value. With a total of 100, two calls with 30 leave the
	 * current value at 60.
	 */
	public void addCurrentProgress(int value) {
		this.currentProgressValue += value;
	}

	public void setTotalProgressValue(int value) {
		this.totalProgressValue = value;
	}

	public int getTotalProgressValue() {
		return totalProgressValue;
	}

}
