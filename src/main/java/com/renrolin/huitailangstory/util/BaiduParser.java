/*
 * Turns searches into Baidu music requests and scrapes their replies; each method only builds or
 * parses strings and fetches nothing. getSearchPortal builds a GBK-encoded search URL, parseHTML
 * turns the song table of the returned page into MediaEntity rows, getMP3RequestUrl builds an XML
 * query from a row's title and author, and parseMP3Url joins an encode/decode pair from that XML
 * into a download address. The static CHARSET is used both for URL encoding and for turning the
 * XML string into bytes.
 */
package com.renrolin.huitailangstory.util;

import com.renrolin.huitailangstory.model.MediaEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BaiduParser implements ISearchParser {

	public static final String CHARSET = "GBK";

	@Override
	public String getMP3RequestUrl(MediaEntity media) {
		String mp3Url = null;

		try {
			// Title and author are joined with "$$" and closed with "$$$$"; if GBK encoding is
			// unavailable the method returns null.
			mp3Url = "http://box.zhangmen.baidu.com/x?op=12&count=1"
					+ "&title=" + URLEncoder.encode(media.title, CHARSET) + "$$"
					+ URLEncoder.encode(media.author, CHARSET) + "$$$$";

			System.out.println(mp3Url);
		} catch (UnsupportedEncodingException e) {
			Utility.printStackTrace(e);
		}

		return mp3Url;
	}

	@Override
	public String getSearchPortal(String key) {
		String portal = null;

		try {
			// Returns null if GBK encoding fails, so callers must check before requesting.
			portal = "http://mp3.baidu.com/m?f=ms&tn=baidump3&ct=134217728&lf=&rn=&word="
					+ URLEncoder.encode(key, CHARSET) + "&lm=-1";
		} catch (UnsupportedEncodingException e) {
			Utility.printStackTrace(e);
		}

		return portal;
	}
    
    @Override
	public ArrayList<MediaEntity> parseHTML(String pageHTML) {
		
		// 定位音乐列表的HTML
		int start = pageHTML.indexOf("<table class=\"table-song-list\"", 0);
		int finish = 0;
		
		// A table found at index 0 is treated the same as not found.
		if (start <= 0)
			return null;

		// 8 is the length of "</table>", so the substring keeps the closing tag. A page cut off
		// before that tag gives null.
		finish = pageHTML.indexOf("</table>", start) + 8;
		if (finish < 8)
			return null;

		String tempHTML = pageHTML.substring(start, finish);

		ArrayList<MediaEntity> listMusic = new ArrayList<MediaEntity>();

		// Captures a td's inner content; since "." stops at line ends, a cell may hold one run of
		// line breaks between two text stretches.
		Pattern regexValue = Pattern.compile("<td [^>]*?>(.*?[\\r\\n]*.*?)</td>");
		Pattern regexUrl = Pattern.compile("<a href=\"(.*?)\"");
        
		Pattern regexSpeed = Pattern.compile("<div class=\"bar-link-speed speed_5\">(.*?)</div>");
		
		Matcher matcher = regexValue.matcher(tempHTML);
		
		// Each "first" cell starts a new entity and later cells fill listMusic.get(row); a filled
		// cell before any "first" cell would call get(-1) and throw.
		int row = -1;
		while (matcher.find()) {
			if (matcher.group().startsWith("<td class=\"first\">")) {
				MediaEntity node = new MediaEntity();
				listMusic.add(node);

				row++;

				// Non-numeric text in the first column throws NumberFormatException out of
				// parseHTML.
				listMusic.get(row).id = Integer.parseInt(StringUtils.innerText(matcher.group(1)));
			} else if (matcher.group().startsWith("<td class=\"second\">")) {
				listMusic.get(row).title = StringUtils.innerText(matcher.group(1)).trim();
			} else if (matcher.group().startsWith("<td class=\"third\">")) {
				listMusic.get(row).author = StringUtils.innerText(matcher.group(1)).replace("&nbsp;", "").trim();
			} else if (matcher.group().startsWith("<td class=\"fourth\">")) {
				listMusic.get(row).album = StringUtils.innerText(matcher.group(1)).replace("&nbsp;", "").trim();
			} else if (matcher.group().startsWith("<td class=\"down\">")) {
				// 下载列不处理
			} else if (matcher.group().startsWith("<td class=\"seventh\">")) {
				// 1.11 Mb 大小
				
				try{
					// Removes every M and b, so "1.11 Mb" becomes "1.11 ", which parseDouble trims
					// to 1.11; 1.11 × 1048576 gives 1163919 bytes after the cast.
					double size = Double.parseDouble(StringUtils.innerText(matcher.group(1)).replaceAll("[Mb]", ""));
					listMusic.get(row).size = (int) (size * 1024 * 1024);
				}
				catch(NumberFormatException ex){
					listMusic.get(row).size = 0;
				}
			} else if (matcher.group().startsWith("<td class=\"eighth\">")) {
				listMusic.get(row).format = StringUtils.innerText(matcher.group(1).trim());
			} else if (matcher.group().startsWith("<td class=\"ninth\">")) {
				// Only a speed_5 bar is read; other bars, or none, leave speed unset via continue.
				Matcher parserSpeed = regexSpeed.matcher(matcher.group(1));
				
				if (!parserSpeed.find())
					continue; 
				
				listMusic.get(row).speed = Integer.parseInt(StringUtils.innerText(parserSpeed.group(1)));
			}
		}
		return listMusic;
	}

	@Override
	public String parseMP3Url(String xml) {

		// 解析xml返回的歌曲下载地址

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();

		// 不解析外部实体
		try {
			// External entities are turned off; a parser that rejects these features throws, which
			// is ignored and parsing goes on.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// 解析器不支持这些特性
		}

		String result = null;
		try {
			DocumentBuilder docBuilder = documentBuilderFactory
					.newDocumentBuilder();

			ByteArrayInputStream inputStream = new ByteArrayInputStream(
					xml.getBytes(CHARSET));

			Document doc = docBuilder.parse(inputStream);

			NodeList encodeNodes = doc.getElementsByTagName("encode");
			NodeList decodeNodes = doc.getElementsByTagName("decode");

			// Both tag lists must be non-empty; otherwise nothing is built and null is returned.
			if (encodeNodes.getLength() > 0 && decodeNodes.getLength() > 0) {
				Random generator = new Random();

				int index = 0;
				do {
					int nodeIndex;
					// With n pairs, n > 1, nextInt(n - 1) picks from 0 to n - 2, e.g. 3 pairs give
					// 0 or 1; with a single pair, index 0 is used. Picks may repeat across tries.
					if (encodeNodes.getLength() - 1 > 0)
						nodeIndex = generator.nextInt(encodeNodes.getLength() - 1);
					else
						nodeIndex = index;

					System.out.println("random:" + nodeIndex + ", len:"
							+ (encodeNodes.getLength() - 1));

					String encode_url = encodeNodes.item(nodeIndex)
							.getChildNodes().item(0).getNodeValue();
					String decode_url = decodeNodes.item(nodeIndex)
							.getChildNodes().item(0).getNodeValue();

					result = encode_url.substring(0,
							encode_url.lastIndexOf("/") + 1)
							+ decode_url;

					// The whole URL is GBK percent-encoded, then / : ? = - _ are put back so only
					// other characters stay escaped.
					result = URLEncoder.encode(result, CHARSET);

					result = result.replace("%2F", "/").replace("%3A", ":")
							.replace("%3F", "?").replace("%3D", "=")
							.replace("%2D", "-").replace("%5F", "_");

					System.out.println("encodeUrl:" + result);
					
					//排除一些有问题的地址
					if (!(decode_url.endsWith(".rm") || decode_url.endsWith(".flash") || decode_url.endsWith(".ram") ))
						return result;

					index++;
				} while (index < encodeNodes.getLength());
			}
		} catch (ParserConfigurationException e) {
			Utility.printStackTrace(e);
		} catch (SAXException e) {
			Utility.printStackTrace(e);
		} catch (IOException e) {
			Utility.printStackTrace(e);
		}
		// Null here means a parse failure or missing nodes; a rejected-format URL can also reach
		// this return.
		return result;
	}	
}
