/*
 * Static string helpers for joining values and for cutting URLs apart: taking the text before or
 * after a marker, reading query parameters and a key{...} argument, and stripping the hash or
 * query. The substring helpers return null when the input is null or the marker is missing. The
 * URL strippers instead fall back to returning the input unchanged.
 */
package jp.pelleria.support;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文字列操作ユーティリティ
 */
public final class Str{

    private Str() {
        /* 使わないのでprivateにしてインスタンス化を防ぐ */
    }


    //Objectの可変長引数
    public static final String connect(Object... args){
        // Each argument goes through StringBuilder.append(Object), so null becomes "null", and
        // connect("a", 1, null) gives "a1null".
        StringBuilder sb = new StringBuilder() ;

        for (Object obj : args) {
            sb.append(obj) ;
        }
        return sb.toString();
    }

    /**
     * 指定文字列より前
     */
    public static String getBefore(String str, String find) {
        if (str == null) {
            return null;
        }
        // Uses the first match, so getBefore("a#b#c", "#") gives "a".
        int index = str.indexOf(find);
        if (index < 0) {
            return null;
        }
        return str.substring(0, index);
    }

    /**
     * 指定文字列より後
     */
    public static String getAfter(String str, String find) {
        if (str == null) {
            return null;
        }
        // Also uses the first match: getAfter("a=b=c", "=") gives "b=c", while getLast gives "c".
        int index = str.indexOf(find);
        if (index < 0) {
            return null;
        }
        return str.substring(index + find.length());
    }

    public static String getLast(String str, String find) {
        if (str == null) {
            return null;
        }
        int index = str.lastIndexOf(find);
        if (index < 0) {
            return null;
        }
        return str.substring(index + find.length());
    }

    public static String getCustomSchemeArgument(String key, String url) {
        String start = key + "{";
        if (!url.contains(start)) {
            return null;
        }
        int s = url.indexOf(start);
        return url.substring(s + start.length(), url.lastIndexOf('}'));
    }

    public static String implode(List<String> array, String glue) {
        if (array.size() == 0) {
            return "";
        }
        StringBuilder ret = new StringBuilder();
        for (String val : array) {
            // Each value is prefixed with glue and the leading glue is cut off afterwards, so
            // ["a","b"] with "," builds ",a,b" and returns "a,b".
            ret.append(glue).append(val);
        }
        return ret.substring(glue.length());
    }

    /**
     * 指定のクエリパラメータを取得
     */
    public static String getQuery(String urlStr, String query) {
        int qindex = urlStr.indexOf("?");
        // contains is a quick reject over the whole URL, and the exact match is done per parameter
        // below.
        if (qindex == -1 || !urlStr.contains(query)) {
            return null;
        }
        String queryStr = urlStr.substring(qindex + 1);
        // The name is used as a regex without quoting, and matches() must cover the whole piece,
        // so "id" does not match "xid=1". A parameter with an empty value is skipped because .+
        // needs at least one character. A trailing hash stays in the value, so "p?a=1#h" gives
        // "1#h" for "a".
        Pattern pattern = Pattern.compile(query + "=(.+)");
        List<String> queries = Arrays.asList(queryStr.split("&"));
        for (Iterator<String> iterator = queries.iterator(); iterator.hasNext();) {
            String q = iterator.next();
            Matcher m = pattern.matcher(q);
            if (m.matches()) {
                return m.group(1);
            }
        }
        return null;
    }

    /**
     * 指定のクエリパラメータを整数で取得
     */
    public static int getQueryInt(String urlStr, String name) throws ParseException {
        String str = getQuery(urlStr, name);
        if (str == null) {
            // -1 means the parameter is missing, so an explicit -1 in the URL cannot be told apart
            // from it. A non-numeric value becomes a ParseException at offset 0.
            return -1;
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            throw new ParseException(e.getLocalizedMessage(), 0);
        }
    }

    public static String getNoHashUrlStr(String urlStr) {
        String noHash = getBefore(urlStr, "#");
        if (noHash != null) {
            return noHash;
        }
        return urlStr;
    }

    public static String getNoQueryUrlStr(String urlStr) {
        String noQuery = getBefore(urlStr, "?");
        if (noQuery != null) {
            return noQuery;
        }
        return urlStr;
    }

    public static String getNoQueryAndNoHashUrlStr(String urlStr) {
        // The hash is cut first and then the query, so "p?a=1#h" gives "p".
        return getNoQueryUrlStr(getNoHashUrlStr(urlStr));
    }

}
