/*
 * Robolectric tests of the Playing tab and the player: the hot list loading, its network and
 * server errors, the play, step, seek and tap controls, a pause while preparing, unplayable
 * sources, phone calls, the now-playing notification and the ad banner. Each test except the error
 * one starts from playing(), with the hot list shown and its first story playing; host.pass lets
 * the given time go by.
 */
package com.renrolin.huitailangstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.webkit.WebView;

import com.renrolin.huitailangstory.model.MediaEntity;
import com.renrolin.huitailangstory.model.Playlist;
import com.renrolin.huitailangstory.util.Utility;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PlayingTest extends HostTest {

	@Test
	public void hotListShowsIsCachedAndItsFirstStoryPlays() {
		TabPlaying tab = playing();
		// Six rows: the header row and five hot stories, which are also cached under CATEGORY_HOT.
		assertEquals(6, ((ListView) tab.findViewById(R.id.listView1)).getCount());
		assertEquals(5, app.getMedias(StoryApplication.CATEGORY_HOT).size());
		assertEquals(StoryApplication.CATEGORY_HOT, app.getPlayingCategory());
		assertEquals("小红帽", current().title);
		// story.example in the story's Url is played from the chosen media server
		assertEquals("http://media.example/stories/101.mp3", host.lastSource);
	}

	@Test
	public void serverErrorTurnsTheHeaderIntoARetryPromptThatRefreshes() {
		// An unreachable server makes the load fail with the network-error toast and turns the
		// header into the retry prompt.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("HttpServerHost", "unreachable.example/babyServer").commit();
		host.launch();
		TabPlaying tab = host.open(TabPlaying.class);
		TextView header = (TextView) tab.findViewById(R.id.loading_msg_refresh);
		assertTrue(host.waitFor(() -> header.getText().toString().equals(tab.getString(R.string.alert_refresh))));
		assertEquals(tab.getString(R.string.error_NetWorkErr), ShadowToast.getTextOfLatestToast());

		// an answer other than 200 is a server error
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("HttpServerHost", "server.story.example/nothing").commit();
		ListView list = (ListView) tab.findViewById(R.id.listView1);
		// The header is position 0 of the list's adapter; clicking it retries the load.
		list.getAdapter().getView(0, null, list).performClick();
		assertTrue(host.waitFor(() -> tab.getString(R.string.error_ServerErr).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(tab.getString(R.string.alert_refresh), header.getText().toString());

		// Without the preference the default server is used again, and the retry fills the list.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("HttpServerHost").commit();
		list.getAdapter().getView(0, null, list).performClick();
		assertTrue(host.waitFor(() -> list.getCount() == 6 && engine().isPlaying()));
	}

	@Test
	public void controlsPlayPauseStepTapSeekAndTellTheEndOfTheList() {
		TabPlaying tab = playing();
		View play = tab.findViewById(R.id.btnPlayAndPause);
		play.performClick();
		assertFalse(engine().isPlaying());
		play.performClick();
		assertTrue(engine().isPlaying());

		tab.findViewById(R.id.btnNext).performClick();
		// Lets time pass so the next story is prepared and started.
		host.pass(Duration.ofSeconds(1));
		assertEquals("三只小猪", current().title);
		assertTrue(engine().isPlaying());
		tab.findViewById(R.id.btnPrev).performClick();
		host.pass(Duration.ofSeconds(1));
		assertEquals("小红帽", current().title);

		host.pass(Duration.ofSeconds(3));
		TextView played = (TextView) tab.findViewById(R.id.labPlayedTime);
		// Played time shows as minutes:seconds, three seconds in.
		assertEquals("0:03", played.getText().toString());
		SeekBar seek = (SeekBar) tab.findViewById(R.id.SeekBar01);
		seek.setProgress(40);
		// The seek is sent when the touch ends, so the listener's stop call is made by hand.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		host.pass(Duration.ofSeconds(1));
		assertTrue(engine().getCurrSeconds() >= 40);

		// a tap on row 5 (the header row is position 0) plays the last story
		ListView list = (ListView) tab.findViewById(R.id.listView1);
		// With the header at position 0, position 5 is the fifth and last story.
		list.performItemClick(null, 5, 5);
		host.pass(Duration.ofSeconds(1));
		assertEquals("狼来了", current().title);
		tab.findViewById(R.id.btnNext).performClick();
		// Next past the last story shows a toast and stops instead of wrapping.
		assertEquals(tab.getString(R.string.error_play_tolast), ShadowToast.getTextOfLatestToast());
		assertFalse(engine().isPlaying());
		// before the first story the list wraps round to the last
		list.performItemClick(null, 1, 1);
		tab.findViewById(R.id.btnPrev).performClick();
		assertEquals("狼来了", current().title);
	}

	private static MediaEntity story(int id, String url) {
		MediaEntity story = new MediaEntity();
		story.id = id;
		story.title = String.valueOf(id);
		story.url = url;
		return story;
	}

	@Test
	public void aPauseWhilePreparingHoldsAndOddOrUnreadableSourcesAreNotStarted() {
		playing();
		// the next story prepares for 100 ms; a pause meanwhile keeps it from starting
		engine().next();
		engine().pause();
		host.pass(Duration.ofSeconds(1));
		assertEquals("三只小猪", current().title);
		// The step to the next story still happened; only the start was held back.
		assertFalse(engine().isPlaying());

		// A url with no file extension still plays.
		engine().openPlaylist(new Playlist(Arrays.asList(story(900, "http://story.example/stories/plain"))));
		engine().play();
		host.pass(Duration.ofSeconds(1));
		assertTrue(engine().isPlaying());

		// a player started before it is prepared throws, as Android's does
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		// The exception is registered for the media-server form of the url, which is what the
		// player is given for a story-host url.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.example/stories/901.mp3"), new IOException("unreadable"));
		engine().openPlaylist(new Playlist(Arrays.asList(story(901, "http://story.example/stories/901.mp3"))));
		engine().play();
		host.pass(Duration.ofSeconds(1));
		// The unreadable source is never started; otherwise the asserting shadow would have
		// thrown.
		assertFalse(engine().isPlaying());
	}

	@Test
	public void aPhoneCallPausesAndPlaybackResumesAfterIt() {
		playing();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(TelephonyManager.class);
		// Ringing pauses playback, and the call state returning to idle resumes it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
		assertFalse(engine().isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertTrue(engine().isPlaying());
	}

	@Test
	public void theNowPlayingNotificationNamesTheStoryAndGoesOnStop() {
		TabPlaying tab = playing();
		NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
		Notification notification = shadowOf(manager).getNotification(PlayerService.PLAYING_NOTIFY_ID);
		// The notification's text is the current story's title, and it carries a content intent
		// for a tap.
		assertEquals("小红帽", notification.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(notification.contentIntent);

		((ListView) tab.findViewById(R.id.listView1)).performItemClick(null, 5, 5);
		tab.findViewById(R.id.btnNext).performClick();
		// Stopping at the end of the list removes the notification.
		assertNull(shadowOf(manager).getNotification(PlayerService.PLAYING_NOTIFY_ID));
	}

	@Test
	public void theBannerShowsTheServersAdsAndATapOpensTheAdPage() {
		TabPlaying tab = playing();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.linearBanner).getVisibility());
		// The ad list is not empty, and the gallery shows two ads.
		assertTrue(Utility.getADList(app).length() > 0);
		Gallery gallery = (Gallery) tab.findViewById(R.id.galleryBanner);
		assertEquals(2, gallery.getCount());
		View ad = gallery.getAdapter().getView(1, null, gallery);
		// its picture is fetched into the picture cache
		assertTrue(host.waitFor(() -> new File(Utility.PIC_CACHE_DIR + "newstory.png").length() > 0));

		// Tapping an ad starts WebBrower with the ad's title and zoom turned on; opening that
		// intent shows the page.
		ad.performClick();
		Intent page = nextActivity(tab);
		assertEquals("每周都有新故事", page.getStringExtra("Title"));
		assertTrue(page.getBooleanExtra("InZoom", false));
		WebBrower browser = host.open(WebBrower.class, page);
		// WebBrower sets a bare WebView as its content, so it is the content frame's first child.
		WebView web = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("每周都有新故事", browser.getTitle().toString());
		assertEquals("http://server.story.example/pages/newstory.html", shadowOf(web).getLastLoadedUrl());
	}
}
