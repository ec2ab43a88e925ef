/*
 * Stand-in for the Android host's part, for the start command and the tests under Robolectric:
 * it starts the story-server stand-in, mounts the SD card, lets the MediaPlayer know the served
 * media, launches the activities Android would launch (the launcher, the tab host and a tab's
 * activity) and hands each started service its intents. The app's own code does the rest.
 */
package storyhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.renrolin.huitailangstory.DownloadService;
import com.renrolin.huitailangstory.MainActivity;
import com.renrolin.huitailangstory.PlayerService;
import com.renrolin.huitailangstory.StoryApplication;
import com.renrolin.huitailangstory.Welcome;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import storyserver.StoryServer;

public class AndroidHost {
	/** Every served story plays this long, in milliseconds. */
	public static final int MEDIA_DURATION = 90000;
	public final StoryApplication app;
	public ServiceController<PlayerService> player;
	public ServiceController<DownloadService> downloads;
	/** The data source the player was last given. */
	public volatile String lastSource;
	private int startId = 0;

	public AndroidHost() {
		StoryServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			lastSource = ReflectionHelpers.getField(source, "dataSource");
			return new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 100);
		});
		app = (StoryApplication) RuntimeEnvironment.getApplication();
	}

	/** The launcher as Android starts it, then the tab host it opens. */
	public MainActivity launch() {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** A tab's (or any) activity as Android would start it. */
	public <T extends Activity> T open(Class<T> activity) {
		return open(activity, new Intent(app, activity));
	}

	public <T extends Activity> T open(Class<T> activity, Intent intent) {
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		deliver();
		return started;
	}

	/** Hands the intents given to startService to their services, creating each once. */
	public void deliver() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(PlayerService.class.getName())) {
				if (player == null) {
					player = Robolectric.buildService(PlayerService.class, intent).create();
				}
				player.withIntent(intent).startCommand(0, ++startId);
			} else {
				if (downloads == null) {
					downloads = Robolectric.buildService(DownloadService.class, intent).create();
				}
				downloads.withIntent(intent).startCommand(0, ++startId);
			}
		}
	}

	/** Runs the main looper and the services until done holds; false after 1000 steps. */
	public boolean waitFor(BooleanSupplier done) {
		// Counted in steps of 20 ms of real and of the main looper's time.
		for (int step = 0; step < 1000; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			deliver();
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Lets time pass on the main looper, e.g. for the player to prepare and play. */
	public void pass(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
		deliver();
	}
}
