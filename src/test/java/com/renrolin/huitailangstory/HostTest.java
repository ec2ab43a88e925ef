package com.renrolin.huitailangstory;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.renrolin.huitailangstory.model.MediaEntity;
import com.renrolin.huitailangstory.music.PlayerEngine;
import com.renrolin.huitailangstory.util.FileUtils;
import com.renrolin.huitailangstory.util.Utility;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import storyhost.AndroidHost;

/**
 * Each test runs on a fresh phone (Robolectric) with an empty SD card, outside the download peak
 * hours, against the story-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class HostTest {
	protected AndroidHost host;
	protected StoryApplication app;

	@Before
	public void boot() throws IOException {
		host = new AndroidHost();
		app = host.app;
		FileUtils.clearFiles(Utility.APP_DIR);
		StoryApplication.FastigiumRangeBegin = 0;
		StoryApplication.FastigiumRangeEnd = 0;
	}

	@After
	public void stopProxy() {
		// The proxy's port outlives the test's phone.
		if (host.player != null && host.player.get().getProxy() != null) {
			host.player.get().getProxy().stop();
		}
	}

	/** The Playing tab once its hot list shows and the first story plays. */
	protected TabPlaying playing() {
		host.launch();
		TabPlaying tab = host.open(TabPlaying.class);
		ListView list = (ListView) tab.findViewById(R.id.listView1);
		assertTrue(host.waitFor(() -> list.getCount() > 1 && engine().isPlaying()));
		return tab;
	}

	protected PlayerEngine engine() {
		return app.getPlayerEngineInterface();
	}

	protected MediaEntity current() {
		return engine().getPlaylist().getSelectedTrack();
	}

	protected Intent nextActivity(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}
}
