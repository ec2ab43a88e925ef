package com.renrolin.huitailangstory;

/**
 * References the tabs share: the playing tab, set by TabPlaying, and the tab host, set by
 * MainActivity.
 */
public class AppConstants {
	public static TabPlaying tabPlaying;
	public static MainActivity mActivity;
}
