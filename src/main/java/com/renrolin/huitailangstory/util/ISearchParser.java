/*
 * Contract for a music-site parser: build a search URL, scrape results, build a per-song request,
 * extract the MP3 address.
 */
package com.renrolin.huitailangstory.util;

import com.renrolin.huitailangstory.model.MediaEntity;

import java.util.ArrayList;

public interface ISearchParser {
	public String getSearchPortal(String key);
	
	public ArrayList<MediaEntity> parseHTML(String pageHTML);
	
	public String getMP3RequestUrl(MediaEntity media);
	
	public String parseMP3Url(String xml);
}
