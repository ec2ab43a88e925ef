/*
 * Hosts four tab activities under one radio group and keeps the checked radio and the shown tab in
 * step. onCreate stores this instance in two static fields and as the application's MainTabs, then
 * adds one tab for each TABS class, tagged with its simple name. Code that changes tabs checks a
 * radio button, and onCheckedChanged then picks the tab, so onCreate must run before either.
 */
package com.renrolin.huitailangstory;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TabHost;

/**
 * The tab host: Playing, Category, Favorite and Setting, chosen by the radio buttons below them.
 */
public class MainActivity extends TabActivity implements MainTabs, RadioGroup.OnCheckedChangeListener {
	public static MainActivity _act;
	// Tab index i shows TABS[i] and is chosen by RADIOS[i].
	private static final int[] RADIOS = { R.id.radio_playing, R.id.radio_category, R.id.radio_favorite, R.id.radio_setting };
	private static final Class<?>[] TABS = { TabPlaying.class, TabCategory.class, TabFavorite.class, TabSetting.class };
	private TabHost tabHost;
	private RadioGroup radioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		_act = this;
		AppConstants.mActivity = this;
		StoryApplication.getInstance().setMainTabs(this);
		tabHost = getTabHost();
		for (int i = 0; i < TABS.length; i++) {
			tabHost.addTab(tabHost.newTabSpec(TABS[i].getSimpleName()).setIndicator(TABS[i].getSimpleName())
					.setContent(new Intent(this, TABS[i])));
		}
		radioGroup = (RadioGroup) findViewById(R.id.main_radio);
		radioGroup.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		for (int i = 0; i < RADIOS.length; i++) {
			if (RADIOS[i] == checkedId) {
				tabHost.setCurrentTab(i);
			}
		}
	}

	/**
	 * index is a tab index from 0 to 3; JumpToActivity(1) checks radio_category and so shows
	 * TabCategory.
	 */
	public void JumpToActivity(int index) {
		switchTab(RADIOS[index]);
	}

	@Override
	public void switchTab(int radioId) {
		radioGroup.check(radioId);
	}
}
