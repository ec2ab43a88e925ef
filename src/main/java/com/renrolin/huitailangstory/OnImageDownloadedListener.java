package com.renrolin.huitailangstory;

/**
 * Told by AutoImageView when a picture was saved as file; loaded is whether the view still shows
 * that url.
 */
public interface OnImageDownloadedListener {
	void OnImageDownloaded(String url, String file, boolean loaded);
}
