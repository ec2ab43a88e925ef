/*
 * Robolectric tests of favourites and downloads. Hearts on the Playing and Category lists toggle
 * favourites; the Favorite tab plays, removes and downloads them; daily and peak-hour limits
 * refuse downloads; and DownloadService runs its queue one download at a time. In the assertions,
 * a download's status stays 0 while queued, turns 1 while running, 2 when finished and 3 when
 * removed or cancelled.
 */
package com.renrolin.huitailangstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrolin.huitailangstory.db.DBPlayList;
import com.renrolin.huitailangstory.model.Download;
import com.renrolin.huitailangstory.model.MediaEntity;
import com.renrolin.huitailangstory.util.Utility;
import com.renrolin.huitailangstory.util.WebUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class FavoriteTest extends HostTest {

	private static MediaEntity story(int id, String title) {
		MediaEntity story = new MediaEntity();
		story.id = id;
		story.title = title;
		story.format = "mp3";
		story.url = "http://story.example/stories/" + id + ".mp3";
		return story;
	}

	private static View row(TabFavorite tab, int position) {
		ListView list = (ListView) tab.findViewById(R.id.listView1);
		return list.getAdapter().getView(position, null, list);
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void heartsToggleFavouritesWhichTheFavoriteTabListsPlaysAndRemoves() {
		TabPlaying playing = playing();
		ListView hot = (ListView) playing.findViewById(R.id.listView1);
		// The ListView's adapter counts the header row as position 0, so position 2 is the second
		// hot story, id 102.
		hot.getAdapter().getView(2, null, hot).findViewById(R.id.btnLove).performClick();
		assertTrue(app.isFavorite(102));
		TabCategory category = host.open(TabCategory.class);
		// A MediaAdapter over one story, used outside any list; its heart works without a parent
		// view.
		View heart = category.new MediaAdapter(Arrays.asList(story(301, "狐狸和乌鸦"))).getView(0, null, null).findViewById(R.id.btnLove);
		heart.performClick();
		assertTrue(app.isFavorite(301));
		// A second tap on the same heart takes the favourite away again.
		heart.performClick();
		assertFalse(app.isFavorite(301));

		TabFavorite favorite = host.open(TabFavorite.class);
		ListView list = (ListView) favorite.findViewById(R.id.listView1);
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		assertTrue(host.waitFor(() -> current().id == 102 && engine().isPlaying()));
		assertEquals(StoryApplication.CATEGORY_FAVORITE, app.getPlayingCategory());
		// Playing a favourite marks the favourite category as playing and switches the host to the
		// Playing tab.
		assertEquals("TabPlaying", AppConstants.mActivity.getTabHost().getCurrentTabTag());

		// The heart on a Favorite row removes the story; with no row left, the empty-list text
		// shows.
		row(favorite, 0).findViewById(R.id.btnLove).performClick();
		assertFalse(app.isFavorite(102));
		TextView nothing = (TextView) favorite.findViewById(R.id.labNothing);
		assertEquals(View.VISIBLE, nothing.getVisibility());
		assertTrue(nothing.getText().toString().startsWith("你还没有收藏喜欢的故事"));
	}

	@Test
	public void aFavouriteDownloadsFromTheChosenMediaServerAndIsMarkedDone() {
		app.setMediaServerHost("media-ct.example");
		app.addFavorite(story(101, "小红帽"));
		TabFavorite favorite = host.open(TabFavorite.class);
		row(favorite, 0).findViewById(R.id.btnDownload).performClick();
		// The request to DownloadService carries the story url with its host replaced by the
		// chosen media server; peek leaves the intent in place.
		assertEquals("http://media-ct.example/stories/101.mp3", shadowOf(app).peekNextStartedService().getStringExtra("Url"));
		File file = new File(Utility.APP_DIR + "101.mp3");
		// The expected size comes from a HEAD request, and the wait ends only when the whole file
		// is written and counted as one of the day's downloads.
		long length = WebUtils.requestContentLength("http://media-ct.example/stories/101.mp3");
		assertTrue(host.waitFor(() -> file.length() == length && app.getDownloadCount() == 1));
		// A row built after the download shows the done mark in place of the download button.
		View done = row(favorite, 0);
		assertEquals(View.VISIBLE, done.findViewById(R.id.btnDone).getVisibility());
		assertEquals(View.GONE, done.findViewById(R.id.btnDownload).getVisibility());
	}

	@Test
	public void aRunningDownloadShowsItsProgressAndCancelAsksFirst() {
		app.addFavorite(story(101, "小红帽"));
		TabFavorite favorite = host.open(TabFavorite.class);
		// DownloadService tells its listeners of the queue with arg1 3
		Download running = new Download();
		running.url = "http://media.example/stories/101.mp3";
		running.status = 1;
		running.totalBytes = 100;
		running.downloadBytes = 40;
		Map<String, Download> queue = new HashMap<String, Download>();
		queue.put(running.url, running);
		Message queueChanged = Message.obtain();
		queueChanged.arg1 = DownloadService.ON_QUEUE_CHANGED;
		queueChanged.obj = queue;
		// The tab's handler field is private, so the queue message is delivered by reflection,
		// straight on the test thread.
		ReflectionHelpers.<Handler>getField(favorite, "downloadListener").handleMessage(queueChanged);

		View row = row(favorite, 0);
		ProgressBar progress = (ProgressBar) row.findViewById(R.id.prsDownload);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// 40 of 100 bytes shows as progress 40.
		assertEquals(40, progress.getProgress());
		row.findViewById(R.id.btnCancel).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(favorite.getString(R.string.alert_cancel_download), message(question));
		assertNull(shadowOf(app).peekNextStartedService());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work posted by the positive button, after which the cancel intent
		// has been sent.
		shadowOf(Looper.getMainLooper()).idle();
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.ACTION_CANCEL, cancel.getAction());
		assertEquals(running.url, cancel.getStringExtra("Url"));
	}

	@Test
	public void downloadsAreRefusedAfterTwentyADayAndInThePeakHours() {
		app.addFavorite(story(101, "小红帽"));
		TabFavorite favorite = host.open(TabFavorite.class);
		// FreeDownloadOnDay calls bring the day's count up to its limit, which the refusal text
		// gives as 20.
		for (int i = 0; i < StoryApplication.FreeDownloadOnDay; i++) {
			app.updateDownloadCount();
		}
		row(favorite, 0).findViewById(R.id.btnDownload).performClick();
		assertEquals(favorite.getString(R.string.alert_download_restricted, 20), message(ShadowAlertDialog.getLatestAlertDialog()));
		// Peak hours from 0 to 24 cover the whole day, so the refusal now names that range.
		StoryApplication.FastigiumRangeEnd = 24;
		row(favorite, 0).findViewById(R.id.btnDownload).performClick();
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("0点到24点"));
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void theQueueRunsOneDownloadAtATimeWithoutDuplicates() throws InterruptedException {
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		Download first = download(101), second = download(102), third = download(103);
		service.addDownload(first);
		// the first runs at once; its end is not yet handed to the main thread
		for (int i = 0; i < 2000 && first.status != 1; i++) {
			Thread.sleep(5);
		}
		assertEquals(1, first.status);
		assertTrue(service.addDownload(second));
		// A second download for a url already queued is refused with false.
		assertFalse(service.addDownload(download(102)));
		service.addDownload(third);
		assertEquals(0, second.status);
		// Removing a waiting download succeeds and marks it cancelled.
		assertTrue(service.removeDownload(third.url));
		assertEquals(3, third.status);

		// Once the first download ends, the second runs to completion; the removed third never
		// writes its file.
		assertTrue(host.waitFor(() -> second.status == 2));
		assertEquals(2, first.status);
		assertTrue(new File(second.saveAs).exists());
		assertFalse(new File(third.saveAs).exists());
	}

	@Test
	public void quickAddsWaitTheirTurnAPickedOneRunsAndCancelAllStopsThemAll() {
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		// the download worker is held, so no transfer has begun when the next one is added
		CountDownLatch gate = new CountDownLatch(1);
		// Occupies AsyncTask's serial executor with a task blocked on the latch, so later work
		// queued on it waits.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
		});
		try {
			Download first = download(101), second = download(102), third = download(103);
			service.addDownload(first);
			service.addDownload(second);
			service.addDownload(third);
			assertEquals(1, first.status);
			assertEquals(0, second.status);
			// Picking the third cancels the running first and runs the third, while the second
			// keeps waiting.
			assertTrue(service.startDownload(third.url));
			assertEquals(3, first.status);
			assertEquals(1, third.status);
			assertEquals(0, second.status);
			// A cancel-all intent, given start id 1, cancels the running download and the waiting
			// one alike.
			service.onStart(new Intent(DownloadService.ACTION_CANCEL_ALL), 1);
			assertEquals(3, third.status);
			assertEquals(3, second.status);
		} finally {
			// Released in finally, so a failed assertion does not leave the executor blocked for
			// later tests.
			gate.countDown();
		}
	}

	@Test
	public void aHeartTakesTheStoryOutOfTheFavouritesOnlyAndANewAddressIsKept() {
		MediaEntity story = story(101, "小红帽");
		DBPlayList db = new DBPlayList(app);
		int bedtime = (int) db.createPlayList("睡前故事");
		db.addtoPlayList(bedtime, Arrays.asList(story));
		app.addFavorite(story);
		app.removeFavorite(101);
		assertFalse(app.isFavorite(101));
		// Removing a favourite keeps the story in other playlists.
		assertEquals(1, db.getPlayListDetail(bedtime).size());
		// refreshUrl takes the new url and the story's title and rewrites the stored url of the
		// matching entry.
		assertTrue(db.refreshUrl("http://media-cu.example/stories/101.mp3", "小红帽"));
		assertEquals("http://media-cu.example/stories/101.mp3", db.getPlayListDetail(bedtime).get(0).url);
	}

	private static Download download(int id) {
		Download download = new Download();
		download.url = "http://media.example/stories/" + id + ".mp3";
		download.saveAs = Utility.APP_DIR + id + ".mp3";
		download.title = String.valueOf(id);
		return download;
	}
}
