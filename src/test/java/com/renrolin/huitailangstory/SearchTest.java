/*
 * Drives the search flow through real activities. A keyword typed on the category tab is handed to
 * the search tab, which lists the story server's results or, when the server has none or cannot be
 * reached, results read from the music site. Clicking a row starts playback and switches to the
 * playing tab, while a row's heart toggles that story as a favourite. Wait dialogs are also
 * checked to be built anew for each screen they are shown on.
 */
package com.renrolin.huitailangstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.renrolin.huitailangstory.model.MediaEntity;
import com.renrolin.huitailangstory.util.Utility;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends HostTest {
	/**
	 * Set by search() and read by title(), so title() works only after search() has filled it.
	 */
	private ListView list;

	/**
	 * The tab host is launched first, so that the search tab has a tab host to switch to when a
	 * row is played.
	 */
	private TabSearch search(String keyword) {
		host.launch();
		TabSearch tab = host.open(TabSearch.class, new Intent(app, TabSearch.class).putExtra("Keyword", keyword));
		list = (ListView) tab.findViewById(R.id.listView1);
		// Results arrive asynchronously, and waitFor gives up after 1000 steps of 20 ms, which
		// fails the test.
		assertTrue(host.waitFor(() -> list.getCount() > 0));
		return tab;
	}

	private String title(int position) {
		return ((MediaEntity) list.getItemAtPosition(position)).title;
	}

	@Test
	public void anEmptyKeywordMarksTheFieldAndAKeywordOpensTheSearch() {
		TabCategory category = host.open(TabCategory.class);
		EditText keyword = (EditText) category.findViewById(R.id.txtKeyword);
		category.findViewById(R.id.btnSearch).performClick();
		// A click with an empty field only marks the field with an error.
		assertEquals(category.getString(R.string.alert_miss_input), keyword.getError().toString());
		keyword.setText("兔");
		category.findViewById(R.id.btnSearch).performClick();
		// The second click, with text, starts the search tab and passes the keyword under the
		// "Keyword" extra.
		Intent search = nextActivity(category);
		assertEquals(TabSearch.class.getName(), search.getComponent().getClassName());
		assertEquals("兔", search.getStringExtra("Keyword"));
	}

	@Test
	public void aStoryFoundOnTheServerPlaysAtOnceOnThePlayingTab() {
		TabSearch tab = search("兔");
		assertEquals(2, list.getCount());
		assertEquals("龟兔赛跑", title(0));
		assertEquals("守株待兔", title(1));
		// getView builds row 1's view fresh, and clicking its heart adds story 302 to the
		// favourites. A second click removes it again.
		View heart = list.getAdapter().getView(1, null, list).findViewById(R.id.btnLove);
		heart.performClick();
		assertTrue(app.isFavorite(302));
		heart.performClick();
		assertFalse(app.isFavorite(302));

		// Playing a server result gives the player the story's media address. The search tab
		// finishes and the tab host shows TabPlaying.
		list.performItemClick(null, 0, 0);
		assertTrue(host.waitFor(() -> engine().isPlaying()));
		assertEquals("龟兔赛跑", current().title);
		assertEquals("http://media.example/stories/103.mp3", host.lastSource);
		assertTrue(tab.isFinishing());
		assertEquals("TabPlaying", AppConstants.mActivity.getTabHost().getCurrentTabTag());
	}

	@Test
	public void withNothingOnTheServerTheMusicSiteIsSearchedAndItsRealAddressPlays() {
		search("故事");
		assertEquals(3, list.getCount());
		assertEquals("小兔子乖乖故事", title(0));
		ImageView speed = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imgSpeed);
		// The row's speed image comes from the row's speed value, and the first music-site row
		// shows spd_7.
		assertEquals(R.drawable.spd_7, shadowOf(speed.getDrawable()).getCreatedFromResId());

		list.performItemClick(null, 0, 0);
		assertTrue(host.waitFor(() -> engine().isPlaying()));
		// The player gets the audio address from the site's download page, not the link in the
		// listing row.
		assertEquals("http://mp3.sogou.com/audio/9001.mp3", host.lastSource);
	}

	@Test
	public void whenTheServerFailsTheMusicSiteIsStillSearched() {
		// The server host is pointed at an address that cannot be reached, yet the music-site rows
		// still appear.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("HttpServerHost", "unreachable.example/babyServer").commit();
		search("故事");
		assertEquals("小兔子乖乖故事", title(0));
	}

	@Test
	public void eachWaitDialogShowsItsOwnMessageOnItsOwnScreen() {
		TabSetting setting = host.open(TabSetting.class);
		Utility.showWaitDialog(setting, "正在更新", false);
		ProgressDialog first = (ProgressDialog) ShadowDialog.getLatestDialog();
		Utility.cancelWaitDialog();
		TabFavorite favorite = host.open(TabFavorite.class);
		// Once the first dialog is cancelled, showing a dialog on another activity must create a
		// new dialog carrying the message from the resource id.
		Utility.showWaitDialog(favorite, R.string.alert_wait, true);
		ProgressDialog shown = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertNotSame(first, shown);
		assertEquals(favorite.getString(R.string.alert_wait), shadowOf(shown).getMessage().toString());
	}
}
