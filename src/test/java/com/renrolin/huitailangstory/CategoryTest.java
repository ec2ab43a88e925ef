/*
 * Robolectric tests of the Category tab: walking down category levels to a story list and back,
 * how category and story lists are cached and versioned, and a tapped story playing on the Playing
 * tab. Each test starts at the root grid, which the server data fills with four categories.
 */
package com.renrolin.huitailangstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrolin.huitailangstory.control.RequestPacket;
import com.renrolin.huitailangstory.model.CategoryEntity;
import com.renrolin.huitailangstory.model.MediaEntity;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class CategoryTest extends HostTest {
	private TabCategory tab;
	private GridView grid;
	private ListView list;

	private void openRoot() {
		tab = host.open(TabCategory.class);
		grid = (GridView) tab.findViewById(R.id.gridView1);
		list = (ListView) tab.findViewById(R.id.listView1);
		// The root counts as ready only once all four root categories are in the grid.
		assertTrue(host.waitFor(() -> grid.getCount() == 4));
	}

	/** Taps the row or cell titled title and waits for its level to show. */
	private void tap(AdapterView<?> view, String title) {
		for (int i = 0; i < view.getCount(); i++) {
			Object item = view.getItemAtPosition(i);
			// Grid cells hold CategoryEntity and list rows hold MediaEntity, so one helper serves
			// both.
			String name = item instanceof CategoryEntity ? ((CategoryEntity) item).title : ((MediaEntity) item).title;
			if (name.equals(title)) {
				view.performItemClick(null, i, i);
				// A tap counts only when the header label changes to the tapped title, that is,
				// when the next level has opened.
				assertTrue(host.waitFor(() -> title().equals(name)));
				return;
			}
		}
		throw new AssertionError(title + " not shown");
	}

	private String title() {
		return ((TextView) tab.findViewById(R.id.labTitle)).getText().toString();
	}

	private void back() {
		String level = title();
		tab.findViewById(R.id.btnBack).performClick();
		// Compares against the title from before the click, so it fails if back stays on the same
		// level.
		assertTrue(host.waitFor(() -> !title().equals(level)));
	}

	@Test
	public void browsesCategoriesWithIconsAndStoriesAndBacksUpThePath() {
		openRoot();
		// The root list is at version 3, and its four categories are cached under parent id 0.
		assertEquals(3, app.getCategoryVersion(0));
		assertEquals(4, app.getCategorys(0).size());
		View cell = grid.getAdapter().getView(0, null, grid);
		AutoImageView icon = (AutoImageView) cell.findViewById(R.id.imgIcon);
		Drawable placeholder = icon.getDrawable();
		// The cell first shows a placeholder drawable; the identity check passes once the icon is
		// fetched.
		assertTrue(host.waitFor(() -> icon.getDrawable() != placeholder));

		tap(grid, "童话世界");
		assertTrue(host.waitFor(() -> grid.getCount() == 2 && title().equals("童话世界")));
		tap(grid, "格林童话");
		// A leaf category swaps the grid for the story list; its three stories are cached under
		// its id, 21, at version 1.
		assertTrue(host.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getCount() == 3));
		assertEquals("格林童话", title());
		assertEquals(3, app.getMedias(21).size());
		assertEquals(1, app.getCategoryVersion(21));

		back();
		assertEquals("童话世界", title());
		assertEquals(View.VISIBLE, grid.getVisibility());
		back();
		assertEquals(tab.getString(R.string.tab_category_title), title());
		assertEquals(4, grid.getCount());
		// the tab shown again starts at the root, and back from a new level goes there
		tap(grid, "童话世界");
		// onResume is not public, so it is called by reflection to act as the tab being shown
		// again.
		ReflectionHelpers.callInstanceMethod(tab, "onResume");
		assertTrue(host.waitFor(() -> title().equals(tab.getString(R.string.tab_category_title))));
		tap(grid, "寓言故事");
		back();
		assertEquals(tab.getString(R.string.tab_category_title), title());
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void anEmptyAnswerKeepsTheShownListAndCachedStoriesShowOffline() {
		openRoot();
		// The adapter's list object, kept so an identity check can tell whether an answer replaced
		// it.
		List<CategoryEntity> shown = ((TabCategory.CategoryAdapter) grid.getAdapter()).getAllItem();
		// the server answers nothing for the version the app holds: "yours is current"
		RequestPacket request = new RequestPacket();
		request.action = "GetStoryCategorysWithNewVersion";
		request.addArgument(0);
		request.addArgument(app.getCategoryVersion(0));
		AsyncTask<RequestPacket, Void, ?> task = tab.new AsyncTaskRequestCategorys(0, "x").execute(request);
		assertTrue(host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED));
		assertSame(shown, ((TabCategory.CategoryAdapter) grid.getAdapter()).getAllItem());
		// With version 0 the answer is full, and the adapter must take a new list.
		request.arguments.set(1, 0);
		AsyncTask<RequestPacket, Void, ?> full = tab.new AsyncTaskRequestCategorys(0, "x").execute(request);
		assertTrue(host.waitFor(() -> full.getStatus() == AsyncTask.Status.FINISHED));
		assertNotSame(shown, ((TabCategory.CategoryAdapter) grid.getAdapter()).getAllItem());

		tap(grid, "寓言故事");
		assertTrue(host.waitFor(() -> list.getCount() == 3));
		back();
		// An unreachable server makes the fetch fail, so the emptied list can only be filled from
		// the stories cached on the first visit.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("HttpServerHost", "unreachable.example/babyServer").commit();
		list.setAdapter(null);
		tap(grid, "寓言故事");
		// No wait is needed: the cached stories are already shown by the time the title changes.
		assertEquals(3, list.getCount());
	}

	@Test
	public void aStoryTappedInACategoryPlaysOnThePlayingTab() {
		MainActivity main = host.launch();
		main.JumpToActivity(1);
		openRoot();
		tap(grid, "寓言故事");
		assertTrue(host.waitFor(() -> list.getCount() == 3));
		// Position 1 is the second story; the whole category becomes the playlist.
		list.performItemClick(null, 1, 1);
		assertTrue(host.waitFor(() -> engine().isPlaying()));
		assertEquals("守株待兔", current().title);
		assertEquals(3, engine().getPlaylist().size());
		// The playing category is the id of the category tapped.
		assertEquals(3, app.getPlayingCategory());
		// The tab host has switched to Playing; tags are the tab classes' simple names.
		assertEquals("TabPlaying", main.getTabHost().getCurrentTabTag());
	}
}
