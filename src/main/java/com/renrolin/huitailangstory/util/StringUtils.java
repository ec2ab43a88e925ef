/*
 * Stateless text helpers: a formatter that fills {n} placeholders from an argument array, two
 * renderings of a second count as minutes and zero-padded seconds, a byte-count formatter that
 * scales by 1024 to a unit, an HTML tag stripper, and delimiter joins for String and Integer
 * arrays.
 */
package com.renrolin.huitailangstory.util;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 提供常用帮助函数
 */
public class StringUtils {
	/**
	 * 字符串格式化函数
	 * 
	 * @param str
	 *            格式串，用{n}作为占位符
	 * @param param
	 *            Object组
	 * @return 按照格式替换后的字符串
	 */
	public static String format(String str, Object[] param) {
		if ((str == null) || ("".equals(str)))
			str = "";
		Pattern p = Pattern.compile("\\{(\\d+)\\}");
		Matcher m = p.matcher(str);
		// The matcher walks the original text while replace swaps every copy of a token at once,
		// so "{0}/{1}/{0}" with ["a","b"] yields "a/b/a"; an index past the array end, such as {5}
		// with two entries, is left in the text as it is.
		while (m.find()) {
			int index = Integer.parseInt(m.group(1));
			if (index >= param.length)
				continue;
			String s = param[index].toString();
			str = str.replace(m.group(), s);
		}
		return str;
	}

	/**
	 * 格式化音频播放时间,用:分割
	 * 
	 * @param duration
	 *            以秒为单位
	 */
	public static String formatDuration(int duration) {
		int minute = 0;
		int second = duration;
		if (duration >= 60) {
			minute = duration / 60;
			second -= minute * 60;
		}
		// For example 125 gives 2 minutes and 5 seconds, padded to "2:05".
		return minute + ":" + (second < 10 ? "0" : "") + second;
	}

	/**
	 * 以KB\MB\GB\TB\为单位格式化文件大小
	 */
	public static String formatFileSize(int fileSize) {
		String ret = null;
		// Under 1024 bytes the raw count is shown; otherwise the first scaled value below 1024 is
		// rounded half-up to two places, e.g. 1536 becomes "1.50KB".
		int kb = fileSize / 1024;
		if (kb < 1) {
			ret = fileSize + "Byte(s)";
		} else {
			double size = fileSize / 1024.0;
			double mb = size / 1024;
			if (mb < 1) {
				BigDecimal bd = new BigDecimal(Double.toString(size));
				ret = bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
						+ "KB";
			} else {
				double gb = mb / 1024;
				if (gb < 1) {
					BigDecimal bd = new BigDecimal(Double.toString(mb));
					ret = bd.setScale(2, BigDecimal.ROUND_HALF_UP)
							.toPlainString()
							+ "MB";
				} else {
					double tb = gb / 1024;
					if (tb < 1) {
						BigDecimal bd = new BigDecimal(Double.toString(gb));
						ret = bd.setScale(2, BigDecimal.ROUND_HALF_UP)
								.toPlainString()
								+ "GB";
					} else {
						BigDecimal bd = new BigDecimal(tb);
						ret = bd.setScale(2, BigDecimal.ROUND_HALF_UP)
								.toPlainString()
								+ "TB";
					}
				}
			}
		}
		return ret;
	}

	/**
	 * 去除HTML,XML标签并替换&nbsp;
	 * 
	 * @param html
	 *            html String
	 * @return 纯文本
	 */
	public static String innerText(String html) {
		String regular = "<.*?>";// 正则表达式
		// The lazy pattern removes each tag on its own, so "<b>a&nbsp;b</b> " becomes "a b" after
		// the entity swap and trim.
		html = html.replaceAll(regular, "");
		html = html.replace("&nbsp;", " ");
		html = html.trim();
		return html;
	}

	/**
	 * 将String数组转换成以delim分割的单个String
	 */
	public static String join(String delim, String[] from) {
		String ret = "";
		if ((from == null) || (from.length == 0))
			return ret;
		// An array of one element comes back unchanged, with no delimiter added.
		StringBuilder b = new StringBuilder(from[0]);
		for (int i = 1, len = from.length; i < len; i++) {
			b.append(delim).append(from[i]);
		}
		return b.toString();
	}

	/**
	 * 将Integer数组转换成以delim分割的单个String
	 */
	public static String join(String delim, Integer[] from) {
		String ret = "";
		if ((from == null) || (from.length == 0))
			return ret;
		StringBuilder b = new StringBuilder(from[0].toString());
		for (int i = 1, len = from.length; i < len; i++) {
			b.append(delim).append(from[i]);
		}
		return b.toString();
	}

	/**
	 * 把秒转换成m:ss的格式
	 */
	public static String secondsToString(int seconds) {
		String flag = ":";
		String minute = (seconds / 60) + flag;
		int sec = seconds % 60;
		if (sec < 10) {
			minute = minute + "0" + sec;
		} else {
			minute = minute + sec;
		}

		return minute;
	}
}
