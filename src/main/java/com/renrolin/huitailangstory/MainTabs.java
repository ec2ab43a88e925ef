package com.renrolin.huitailangstory;

/**
 * The tab host as StoryApplication keeps it; radioId is the id of a tab's radio button.
 */
public interface MainTabs {
	void switchTab(int radioId);
}
