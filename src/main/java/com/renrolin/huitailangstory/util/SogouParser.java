/*
 * Turns searches into Sogou music requests and scrapes their replies, following the same four-step
 * contract as the Baidu parser. parseHTML cuts out the songlist table, removes newlines, and walks
 * its td cells, counting columns from each cbbox cell so that a field is chosen by its position in
 * the row. The download link found in that walk is stored as a full URL; getMP3RequestUrl prefixes
 * the site host to the entity's url, and parseMP3Url takes the first link inside a "dl" div of the
 * fetched page.
 */
package com.renrolin.huitailangstory.util;

import com.renrolin.huitailangstory.model.MediaEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SogouParser implements ISearchParser {

	/**
	 * An instance field, unlike the static charset of the Baidu parser.
	 */
	public final String CHARSET = "GBK";

	@Override
	public String getMP3RequestUrl(MediaEntity media) {

		return "http://mp3.sogou.com" + media.url;
	}

	@Override
	public String getSearchPortal(String key) {
		String portal = null;

		try {
			// Returns null if GBK encoding fails.
			portal = "http://mp3.sogou.com/music.so?query="
					+ URLEncoder.encode(key, CHARSET);
		} catch (UnsupportedEncodingException e) {
			Utility.printStackTrace(e);
		}

		return portal;
	}

	@Override
	public ArrayList<MediaEntity> parseHTML(String pageHTML) {

		// 定位音乐列表的HTML
		int start = pageHTML.indexOf("<table id=\"songlist\">", 0);
		int finish = 0;

		// A table found at index 0 is treated the same as not found.
		if (start <= 0)
			return null;

		// 8 is the length of "</table>"; a page cut off before that tag gives null.
		finish = pageHTML.indexOf("</table>", start) + 8;
		if (finish < 8)
			return null;

		String tempHTML = pageHTML.substring(start, finish);

		// Removing newlines lets the cell pattern, whose "." stops at line ends, match cells that
		// span lines.
		tempHTML = tempHTML.replace("\n", "");

		ArrayList<MediaEntity> listMusic = new ArrayList<MediaEntity>();

		Pattern regexValue = Pattern.compile("<td.*?>(.*?)</td>"); // 读取td及td之间的内容

		Pattern regexUrl = Pattern.compile("window.open\\('(.*?)'"); // 读取window.open('...'中的地址

		Pattern regexSpeed = Pattern.compile("<span class=\"spdbar(\\d+)\"></span>"); // 读取线路速度
																						

		Matcher matcher = regexValue.matcher(tempHTML);

		int row = -1;
		int column = -1;
		while (matcher.find()) {

			// Every cell advances column; a cbbox cell resets it to 0, so title is 1, author 2,
			// album 3, link 6, size 8, format 9 and speed 10, and columns 4, 5 and 7 are ignored.
			// A title cell before any cbbox cell would call get(-1) and throw.
			column++;
			// 每行以cbbox列开始
			if (matcher.group().startsWith("<td  class=\"cbbox\">")) {
				MediaEntity node = new MediaEntity();
				// The id comes from the node's own hashCode, not from the page.
				node.id = node.hashCode();

				listMusic.add(node);

				row++;
				column = 0;
			}
			switch (column) {
			case 1:
				listMusic.get(row).title = StringUtils.innerText(matcher.group(1)).trim();
				break;
			case 2:
				listMusic.get(row).author = StringUtils.innerText(matcher.group(1)).replace("&nbsp;", "").trim();
				break;
			case 3:
				listMusic.get(row).album = StringUtils.innerText(matcher.group(1)).replace("&nbsp;", "").trim();
				break;
			case 6:
				// 从window.open('...')中截取下载地址
				Matcher parserUrl = regexUrl.matcher(matcher.group(1));
				if (parserUrl.find()) {
					listMusic.get(row).url = "http://mp3.sogou.com" + parserUrl.group(1);
				}

				break;
			case 8:
				// 1.11M 大小

				try {
					// "1.11M" becomes 1.11 and then 1163919 bytes; text that does not parse gives
					// size 0.
					double size = Double.parseDouble(StringUtils.innerText(matcher.group(1)).replace("M", ""));
					listMusic.get(row).size = (int) (size * 1024 * 1024);
				} catch (NumberFormatException ex) {
					listMusic.get(row).size = 0;
				}
				break;
			case 9:
				listMusic.get(row).format = StringUtils.innerText(matcher.group(1).trim());
				break;
			case 10:
				Matcher parserSpeed = regexSpeed.matcher(matcher.group(1));

				// Inside the switch, continue moves on to the next cell and leaves speed unset;
				// "spdbar3" gives speed 3.
				if (!parserSpeed.find())
					continue;

				listMusic.get(row).speed = Integer.parseInt(StringUtils.innerText(parserSpeed.group(1)));
				break;
			}
		}
		return listMusic;
	}

	@Override
	public String parseMP3Url(String html) {

		// Only the first matching link is returned; a page without one gives null.
		Pattern regexValue = Pattern.compile("<div class=\"dl\"><a href=\"(.*?)\""); // 读取<div class="dl">下载地址
		Matcher matcher = regexValue.matcher(html);

		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

}
