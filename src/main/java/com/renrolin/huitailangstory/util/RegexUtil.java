/*
 * Validates strings against a table of named regular expressions. A static block fills the public
 * map with keys such as int, email and ip4; isMatch looks a key up and hands the pattern to
 * isMatchRegex, which compiles it on every call and requires the whole string to match. An unknown
 * key yields false rather than an exception. The map is public and mutable, so other code can add
 * or replace keys before lookups.
 */
package com.renrolin.huitailangstory.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则验证类
 *
 */
public class RegexUtil {
    /**
     * 正则表达式集
     */
    public static Map<String, String> matchExpSet = new HashMap<String, String>();

    static {
        matchExpSet.put("int", "^([+-]?)[0-9]+$"); // 整数
        matchExpSet.put("int+", "^([+]?)[0-9]+$"); // 整数{正}
        matchExpSet.put("int-", "^-[0-9]+$"); // 整数{负}
        matchExpSet.put("num", "^([+-]?)[0-9]*\\.?[0-9]+$"); // 数字
        matchExpSet.put("num+", "^([+]?)[0-9]*\\.?[0-9]+$"); // 数字{正}
        matchExpSet.put("num-", "^-[0-9]*\\.?[0-9]+$"); // 数字{负}
        matchExpSet.put("float", "^([+-]?)[0-9]*\\.[0-9]+$"); // 浮点数
        matchExpSet.put("float+", "^([+]?)[0-9]*\\.[0-9]+$"); // 浮点数{正}
        matchExpSet.put("float-", "^-[0-9]*\\.[0-9]+$"); // 浮点数{负}
        // Optional sign, then either digits grouped in threes by commas or plain digits, then at
        // most 16 fraction digits: "1,234.5" matches, "1234,5" does not.
        matchExpSet.put("double", "^[+-]?(([0-9]{1,3}(\\,[0-9]{3})*)|([0-9]+))(\\.[0-9]{0,16})?$"); // 双精度浮点数
        matchExpSet.put("email", "^\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$"); // 邮件地址
        // Has no end anchor, but matches() still needs the whole input, so "#a1b2c3" passes and
        // "#a1b2c3ff" fails.
        matchExpSet.put("color", "^#[a-fA-F0-9]{6}"); // 16进制颜色值
        matchExpSet.put("url", "^http[s]?:\\/\\/([\\w-]+\\.)+[\\w-]+([\\w-./?%&=]*)?$"); // http前缀网址
        matchExpSet.put("chinese", "^[\\u4E00-\\u9FA5\\uF900-\\uFA2D]+$"); // 中文
        matchExpSet.put("ascii", "^[\\x00-\\x7F]+$"); // ASCII字符
        matchExpSet.put("zipcode", "^[0-9]{6}$"); // 邮编
        // An optional leading 0, then 1 and ten more digits, so 11 or 12 characters in all.
        matchExpSet.put("mobile", "^0{0,1}1[0-9]{10}$"); // 手机
        matchExpSet
                .put("ip4",
                        "^((25[0-5])|(2[0-4][0-9])|([0-1]?[0-9]{1,2}))\\.((25[0-5])|(2[0-4][0-9])|([0-1]?[0-9]{1,2}))\\.((25[0-5])|(2[0-4][0-9])|([0-1]?[0-9]{1,2}))\\.((25[0-5])|(2[0-4][0-9])|([0-1]?[0-9]{1,2}))$"); // ip地址
        // Rejects the empty string and any space character, but tabs and other whitespace pass.
        matchExpSet.put("notempty", "^[^ ]+$"); // 非空
        matchExpSet.put("picture", "^(.*)\\.(jpg|bmp|gif|ico|pcx|jpeg|tif|png|raw|tga)$"); // 图片
        matchExpSet.put("rar", "^(.*)\\.(rar|zip|7zip|tgz)$"); // 压缩文件
        // Four digits, a separator, one or two digits, the same separator (via \1), then one or
        // two digits; mixing "-" and "/" fails.
        matchExpSet.put("date", "^[0-9]{4}(\\-|\\/|\\.)[0-9]{1,2}\\1[0-9]{1,2}$"); // 日期
        matchExpSet.put("money", "^[0-9]{1,12}(?:\\.?[0-9]{1,6})?$"); // 基于SQL SERVER Money类型原则的货币
    }

    public static boolean isMatch(String matchKey, String orginVal) {
        if (!matchExpSet.containsKey(matchKey)) {
            return false;
        } else {
            return isMatchRegex(matchExpSet.get(matchKey), orginVal);
        }
    }

    public static boolean isMatchRegex(String regex, String orginVal) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(orginVal);
        // matches() rather than find(), so a pattern must cover the entire string even without ^
        // and $.
        return matcher.matches();
    }

}
