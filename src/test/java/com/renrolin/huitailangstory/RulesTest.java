/*
 * Checks the app's rules that run with no device: how a playlist steps, wraps and picks at random,
 * how search result rows are read from two music sites' HTML, which strings the ip4 pattern
 * accepts, and how an error answer's JSON is recognised. Each test builds its input inline and
 * checks exact values. Pages or JSON without the expected structure give null, not an empty
 * result.
 */
package com.renrolin.huitailangstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renrolin.huitailangstory.model.MediaEntity;
import com.renrolin.huitailangstory.model.Playlist;
import com.renrolin.huitailangstory.model.ResponseError;
import com.renrolin.huitailangstory.util.BaiduParser;
import com.renrolin.huitailangstory.util.RegexUtil;
import com.renrolin.huitailangstory.util.SogouParser;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The app's rules that need no phone. */
public class RulesTest {

	@Test
	public void playlistSelectionStepsWrapsAndPicksAnotherStoryAtRandom() {
		MediaEntity first = new MediaEntity(), second = new MediaEntity(), third = new MediaEntity();
		Playlist list = new Playlist(Arrays.asList(first, second, third));
		assertSame(first, list.getSelectedTrack());
		// Index 2 is the last of three entries. Without loop play, the next step moves the index
		// one past the end, to 3, and leaves no track selected.
		list.select(2);
		list.selectNext();
		// past the end without loop play: the engine stops there with its message
		assertEquals(3, list.getSelectedIndex());
		assertNull(list.getSelectedTrack());
		list.setLoopPlay(true);
		list.select(2);
		// With loop play on, stepping forward from index 2 wraps to index 0.
		list.selectNext();
		assertSame(first, list.getSelectedTrack());
		// Stepping back from index 0 wraps to the last entry.
		list.selectPrev();
		assertSame(third, list.getSelectedTrack());
		// Index 7 is out of range for three entries, and the selection is expected to stay on the
		// third track.
		list.select(7);
		assertSame(third, list.getSelectedTrack());
		// After the first entry is removed, the selected track moves from position 2 to 1, yet the
		// same track must stay selected.
		list.remove(0);
		assertSame(third, list.getSelectedTrack());

		// Two entries remain, so every random step must land on the entry that was not selected
		// before it.
		list.setRandomPlay(true);
		for (int i = 0; i < 20; i++) {
			MediaEntity before = list.getSelectedTrack();
			list.selectNext();
			assertNotEquals(before, list.getSelectedTrack());
		}
	}

	@Test
	public void musicSiteRowsAreReadByColumnAndAPageWithoutTheListGivesNull() {
		SogouParser parser = new SogouParser();
		// Cells are read by position within a songlist row: the second is the title, the third the
		// author with its trailing &nbsp; trimmed, and the fourth the album. The relative path
		// inside the download cell's onclick is joined to the site's host. The size "1.5M" becomes
		// 1.5 * 1048576 = 1572864 bytes, and the span class "spdbar4" gives speed 4.
		String page = "<html><body><table id=\"songlist\"><tr><td  class=\"cbbox\"><input/></td>"
				+ "<td><a>小白兔</a></td><td>童声&nbsp;</td><td>儿歌</td><td></td><td></td>"
				+ "<td><a onclick=\"window.open('/down.so?id=5')\">下载</a></td><td></td>"
				+ "<td>1.5M</td><td>mp3</td><td><span class=\"spdbar4\"></span></td></tr>\n</table></body></html>";
		List<MediaEntity> rows = parser.parseHTML(page);
		assertEquals(1, rows.size());
		MediaEntity row = rows.get(0);
		assertEquals("小白兔", row.title);
		assertEquals("童声", row.author);
		assertEquals("儿歌", row.album);
		assertEquals("http://mp3.sogou.com/down.so?id=5", row.url);
		assertEquals((int) (1.5 * 1048576), row.size);
		assertEquals("mp3", row.format);
		assertEquals(4, row.speed);
		// A page without the songlist table gives null.
		assertNull(parser.parseHTML("<html>没有结果</html>"));

		// The real audio address is the href of the link inside the "dl" div, and without that div
		// the result is null.
		assertEquals("http://mp3.sogou.com/audio/5.mp3",
				parser.parseMP3Url("<p><div class=\"dl\"><a href=\"http://mp3.sogou.com/audio/5.mp3\">下载</a></div>"));
		assertNull(parser.parseMP3Url("<p>gone</p>"));
	}

	@Test
	public void theOtherSitesRowsReadTheirSizeAndATruncatedPageGivesNull() {
		// This site's cells are found by class rather than position: "second" holds the title and
		// "seventh" the size. "1.11 Mb" becomes (int) (1.11 * 1048576) = 1163919 bytes.
		String page = "<html><body><table class=\"table-song-list\"><tr><td class=\"first\">7</td>"
				+ "<td class=\"second\">小白兔</td><td class=\"seventh\">1.11 Mb</td></tr></table></html>";
		List<MediaEntity> rows = new BaiduParser().parseHTML(page);
		assertEquals("小白兔", rows.get(0).title);
		assertEquals((int) (1.11 * 1048576), rows.get(0).size);
		// The page is cut just before its closing table tag, and that truncated page gives null.
		assertNull(new BaiduParser().parseHTML(page.substring(0, page.indexOf("</table>"))));
	}

	@Test
	public void anIp4AddressTakesEachOctetUpTo255AndNoEmptyOne() {
		// An octet may be a single digit or go up to 255, so "0", "9" and "249" all pass.
		assertTrue(RegexUtil.isMatch("ip4", "192.168.1.206"));
		assertTrue(RegexUtil.isMatch("ip4", "255.0.9.249"));
		// An empty octet and an octet of 256 both fail.
		assertFalse(RegexUtil.isMatch("ip4", "10..0.1"));
		assertFalse(RegexUtil.isMatch("ip4", "10.256.0.1"));
	}

	@Test
	public void anErrorAnswerHoldsExactlyCodeAndMessage() {
		// Only an object holding exactly Code and Message becomes a ResponseError. A normal
		// answer, an error with an extra Items field and an empty string all give null.
		ResponseError error = ResponseError.parseJson("{\"Code\":2,\"Message\":\"unknown category\"}");
		assertEquals(Integer.valueOf(2), error.Code);
		assertEquals("unknown category", error.Message);
		assertNull(ResponseError.parseJson("{\"Version\":3,\"Items\":[]}"));
		assertNull(ResponseError.parseJson("{\"Code\":2,\"Message\":\"x\",\"Items\":[]}"));
		assertNull(ResponseError.parseJson(""));
	}
}
