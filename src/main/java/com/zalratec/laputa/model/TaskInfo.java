/*
 * Names the update-task table and its columns, listed in the same order as the schema
 * DatabaseProvider creates.
 */
package com.zalratec.laputa.model;

/**
 * The update-task table: books waiting to be fetched again.
 */
public class TaskInfo {
	public static final String TABLE_NAME = "Laputa_Update_Task";

	public static final String[] PROJECTION = new String[] { "_id", "bookId",
			"authorName", "authorUrl", "coverUrl", "epubUrl", "issued",
			"laugnage", "right", "source", "summary", "title", "updateTime",
			"retry" };
}
