/*
 * Callback for the outcome of an update run: finished with a success flag, or cancelled.
 */
package com.lantero.abacus.data_loader;

public interface DownloadListener {
	
	public void onCompleate(boolean isDownloadOk);
	public void onCancel();
	
}
