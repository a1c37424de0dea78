package com.google.android.apps.genie.geniewidget.openmeteo.miniwidget;

/**
 * Defines how to respond to changes in progress updates
 */
public interface ProgressObserver {

	/**
	 * Names the phase that progress() reports percentComplete for.
	 */
	public static enum Task {
		ACQUIRING_LOCATION, LOADING
	}

	/** An update that the UI can accept and should redraw */
	public void invalidate();

	/** Completed successfully */
	public void success();

	/** Reports progress on the specified task */
	public void progress(Task task, int percentComplete);

	/** An error occurred */
	public void failure(Exception x);
}
