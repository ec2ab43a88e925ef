/*
 * Checks the settings tab against the state it changes. Offline mode starts a local proxy that
 * relays stories to the player and keeps a copy of each in the app folder. The tests also cover
 * saved play choices, the choice of media server, the debug flag, clearing the offline folder, and
 * the menu fetched from the server. A click that may start a service is followed by
 * host.deliver(), which hands the service its intents before anything is asserted.
 */
package com.renrolin.huitailangstory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renrolin.huitailangstory.model.MediaEntity;
import com.renrolin.huitailangstory.model.Playlist;
import com.renrolin.huitailangstory.util.Utility;
import com.renrolin.huitailangstory.util.WebUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingTest extends HostTest {

	/**
	 * Opens a plain HTTP connection, so the test can read through the proxy the way the media
	 * player would.
	 */
	private static HttpURLConnection get(String url) throws IOException {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	@Test
	public void offlineModeProxiesWhatPlaysKeepsItAndStopsWhenUnchecked() throws IOException {
		TabSetting setting = host.open(TabSetting.class);
		// Checking the box starts the proxy through a service intent, which only takes effect once
		// host.deliver() passes it on.
		setting.findViewById(R.id.chkOffLine).performClick();
		host.deliver();
		assertEquals(setting.getString(R.string.alert_proxy_server_started), ShadowToast.getTextOfLatestToast());
		assertTrue(engine().useProxy());

		TabPlaying playing = playing();
		// Under the proxy, the player's source is the proxy's own address followed by the story's
		// full original address.
		String proxied = "http://127.0.0.1:8169/http://media.example/stories/101.mp3";
		assertEquals(proxied, host.lastSource);
		// the MediaPlayer's own fetch, which Robolectric does not do
		byte[] story = WebUtils.Download("http://media.example/stories/101.mp3");
		InputStream in = get(proxied).getInputStream();
		// Bytes read through the proxy must equal those fetched directly.
		assertArrayEquals(story, in.readAllBytes());
		in.close();
		File kept = new File(Utility.APP_DIR + "101.mp3");
		// The kept copy is named after the story id, and the test waits until its length matches
		// the full download.
		assertTrue(host.waitFor(() -> kept.length() == story.length));
		ListView list = (ListView) playing.findViewById(R.id.listView1);
		// Moving to row 2 and back to row 1 plays the same story again, now from the kept file's
		// path instead of the proxied address.
		list.performItemClick(null, 2, 2);
		list.performItemClick(null, 1, 1);
		assertEquals(kept.getAbsolutePath(), host.lastSource);
		// a failed answer is relayed and not kept
		assertEquals(404, get("http://127.0.0.1:8169/http://media.example/stories/999.mp3").getResponseCode());
		assertEquals(1, new File(Utility.APP_DIR).listFiles(File::isFile).length);

		// Unchecking the box stops the proxy, and the player no longer uses it.
		setting.findViewById(R.id.chkOffLine).performClick();
		host.deliver();
		assertEquals(setting.getString(R.string.alert_proxy_server_stoped), ShadowToast.getTextOfLatestToast());
		assertFalse(engine().useProxy());
	}

	@Test
	public void choicesAreSavedAndTheVersionAndShareTextShow() {
		MediaEntity story = new MediaEntity();
		// A two-entry playlist is opened first, so the random and sequence radios have a playlist
		// to switch.
		engine().openPlaylist(new Playlist(Arrays.asList(story, new MediaEntity())));
		TabSetting setting = host.open(TabSetting.class);
		assertEquals("当前版本： 2.0", ((TextView) setting.findViewById(R.id.labVersion)).getText().toString());
		setting.findViewById(R.id.chkAutoPlay).performClick();
		assertTrue(Utility.getAutoPlay(app));
		setting.findViewById(R.id.rdoRandom).performClick();
		assertTrue(Utility.getRandPlayMode(app));
		assertTrue(engine().getPlaylist().isRandomPlay());
		setting.findViewById(R.id.rdoSequence).performClick();
		assertFalse(engine().getPlaylist().isRandomPlay());
		// The server radios change the media host that the app returns.
		setting.findViewById(R.id.rdoUnicom).performClick();
		assertEquals("media-cu.example", app.getMediaServerHost());
		setting.findViewById(R.id.rdoMainServer).performClick();
		assertEquals("media.example", app.getMediaServerHost());
		setting.findViewById(R.id.chkDebug).performClick();
		// The debug box sets both the app's flag and the static Utility.debug.
		assertTrue(app.isDebug() && Utility.debug);

		// The about panel starts a send intent whose text is the share message.
		setting.findViewById(R.id.pnlAbout).performClick();
		Intent share = nextActivity(setting);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(setting.getString(R.string.setting_shareto_msg), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void clearingOfflineFilesEmptiesTheFolderAndItsSizeShowsZero() throws IOException {
		FileOutputStream file = new FileOutputStream(Utility.APP_DIR + "7.mp3");
		// A 3 MiB file at the top and a 1 MiB file in a subfolder add up to 3 * 1048576 + 1048576
		// = 4194304 bytes, shown as 4MB. The label therefore counts subfolders.
		file.write(new byte[3 * 1048576]);
		file.close();
		// a file in a folder below counts with its own size
		new File(Utility.APP_DIR + "old").mkdir();
		file = new FileOutputStream(Utility.APP_DIR + "old/8.mp3");
		file.write(new byte[1048576]);
		file.close();
		// Built through a controller rather than the host, so the same activity can be paused and
		// resumed later.
		ActivityController<TabSetting> controller = Robolectric.buildActivity(TabSetting.class).setup();
		TextView size = (TextView) controller.get().findViewById(R.id.TextView13);
		assertEquals("清空离线文件(4MB)", size.getText().toString());

		controller.get().findViewById(R.id.pnlClearCache).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the dialog may post work to the main looper, so the looper is run idle before
		// the folder is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// Only files at the top of the folder are counted here.
		assertEquals(0, new File(Utility.APP_DIR).listFiles(File::isFile).length);
		// The size label is read again after a pause and resume, and it must then show 0MB.
		controller.pause().resume();
		assertEquals("清空离线文件(0MB)", size.getText().toString());
	}

	@Test
	public void theServersMenuShowsInSettingsAndARowOpensItsPage() {
		host.open(TabPlaying.class);
		// Opening the playing tab is expected to fetch the server's menu, and the test waits until
		// that menu is stored.
		assertTrue(host.waitFor(() -> Utility.getMenuList(app).length() > 0));
		TabSetting setting = host.open(TabSetting.class);
		LinearLayout menu = (LinearLayout) setting.findViewById(R.id.LinearLayoutMenu);
		// The menu panel's first child is its heading. Each later child is a row whose first view
		// opens its page in WebBrower, with the address in the "url" extra.
		assertEquals("更多精彩", ((TextView) menu.getChildAt(0)).getText().toString());
		((LinearLayout) menu.getChildAt(1)).getChildAt(0).performClick();
		Intent page = nextActivity(setting);
		assertEquals(WebBrower.class.getName(), page.getComponent().getClassName());
		assertEquals("http://server.story.example/pages/about.html", page.getStringExtra("url"));
	}
}
