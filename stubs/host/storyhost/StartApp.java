/*
 * The start command's runner (README: "Start the app"), not a test of the suite: Robolectric
 * stands in for the phone. It brings up the story-server stand-in, launches the app as Android
 * would, waits until the hot list shows and its first story plays, prints what the screen shows
 * and saves the screen as target/start-screen.png.
 */
package storyhost;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renrolin.huitailangstory.R;
import com.renrolin.huitailangstory.TabPlaying;
import com.renrolin.huitailangstory.model.MediaEntity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		AndroidHost host = new AndroidHost();
		host.launch();
		TabPlaying playing = host.open(TabPlaying.class);
		final ListView list = (ListView) playing.findViewById(R.id.listView1);
		boolean shown = host.waitFor(() -> list.getCount() > 1 && host.app.getPlayerEngineInterface().isPlaying());
		host.pass(Duration.ofSeconds(5));

		System.out.println("== " + playing.getString(R.string.app_name) + (shown ? "" : " (the hot list did not show)"));
		System.out.println("Title:   " + text(playing, R.id.labTitle));
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			MediaEntity story = (MediaEntity) list.getItemAtPosition(i);
			System.out.println("Row " + (i - list.getHeaderViewsCount() + 1) + ":   " + story.title);
		}
		MediaEntity now = host.app.getPlayerEngineInterface().getPlaylist() == null ? null
				: host.app.getPlayerEngineInterface().getPlaylist().getSelectedTrack();
		System.out.println("Playing: " + (now == null ? "-" : now.title) + "  "
				+ text(playing, R.id.labPlayedTime) + " / " + text(playing, R.id.labDurable));

		View screen = playing.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream png = new FileOutputStream("target/start-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println("Screen saved as target/start-screen.png");
	}

	private static String text(TabPlaying playing, int id) {
		return ((TextView) playing.findViewById(id)).getText().toString();
	}
}
