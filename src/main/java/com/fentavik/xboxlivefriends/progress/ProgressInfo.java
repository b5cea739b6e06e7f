/*
 * Mutable, serializable holder for one progress report: its kind, a title and message, a progress
 * value against a max, and whether the work may be cancelled. Every field is read and written
 * through plain accessors, with no checks between them.
 */
package com.fentavik.xboxlivefriends.progress;

import java.io.Serializable;

public class ProgressInfo implements Serializable {
	/**
	 * WARNING carries no progress figure, PROGRESS_PERCENTAGE reports progress against max, and
	 * PROGRESS_INDETERMINATE has no known end.
	 */
	public enum ProgressType {WARNING, PROGRESS_PERCENTAGE, PROGRESS_INDETERMINATE}

	private ProgressType type;
	private String title;
	private String message;
	/**
	 * Nothing here ties progress to max: neither setter clamps the value or rejects a max of zero.
	 */
	private int progress;
	private int max;
	private boolean cancelable;

	public ProgressType getType() {
		return type;
	}

	public void setType(ProgressType type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}
}
