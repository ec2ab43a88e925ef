/*
 * Checks startup and navigation. Launching passes through the welcome screen to the tab host,
 * which the app records as its main tabs with TabPlaying shown first. Tabs switch by radio button,
 * by index or by radio id. The back key asks before quitting, and each bird button opens its own
 * page.
 */
package com.renrolin.huitailangstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.pp.sdk.PrivActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends HostTest {

	@Test
	public void launcherOpensTheTabHostWhoseTabsSwitchEachWay() {
		// launch() builds the welcome activity and then the tab host from the intent the welcome
		// activity started.
		MainActivity main = host.launch();
		assertNotNull(app.getWelcome());
		assertSame(main, app.getMainTabs());
		TabHost tabs = main.getTabHost();
		assertEquals("TabPlaying", tabs.getCurrentTabTag());

		main.findViewById(R.id.radio_category).performClick();
		assertEquals("TabCategory", tabs.getCurrentTabTag());
		// Index 2 selects the third tab, TabFavorite.
		AppConstants.mActivity.JumpToActivity(2);
		assertEquals("TabFavorite", tabs.getCurrentTabTag());
		app.getMainTabs().switchTab(R.id.radio_setting);
		assertEquals("TabSetting", tabs.getCurrentTabTag());
		app.getMainTabs().switchTab(R.id.radio_playing);
		assertEquals("TabPlaying", tabs.getCurrentTabTag());
	}

	@Test
	public void backKeyOnATabAsksToQuitAndYesCloses() {
		TabFavorite favorite = host.open(TabFavorite.class);
		// The back key raises a confirming dialog instead of closing the tab.
		favorite.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(question.isShowing());
		// other keys, such as the volume, keep their own work
		assertFalse(favorite.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The activity may finish only after work posted by the button has run, so the test waits
		// for it.
		assertTrue(host.waitFor(favorite::isFinishing));
	}

	@Test
	public void birdButtonOpensTheAdPageOrTheAppsPage() {
		TabPlaying playing = host.open(TabPlaying.class);
		playing.findViewById(R.id.btnBird).performClick();
		// On the playing tab the bird button opens PrivActivity, while on the category tab it
		// opens AppsUnion.
		assertEquals(PrivActivity.class.getName(), nextActivity(playing).getComponent().getClassName());

		TabCategory category = host.open(TabCategory.class);
		category.findViewById(R.id.btnBird).performClick();
		Intent apps = nextActivity(category);
		assertEquals(AppsUnion.class.getName(), apps.getComponent().getClassName());
		// The first child of AppsUnion's content view shows the apps_union text.
		ViewGroup page = host.open(AppsUnion.class, apps).findViewById(android.R.id.content);
		assertEquals(app.getString(R.string.apps_union), ((TextView) page.getChildAt(0)).getText().toString());
	}
}
