/*
 * Outcome of one image download: skipped as up to date, saved, or failed.
 */
package com.lantero.abacus.data_loader;

public enum DownloadStatus {
	COMPETE_SKIP,
	COMPLETE_OK, 
	COMPLETE_ERROR
}
