/*
 * Routes custom-scheme URLs coming from a WebView to named handlers held in one static map.
 * execute walks the map's names and asks Str.getCustomSchemeArgument for each name's argument in
 * the URL. The first non-null argument is handed to that handler through call, and execute returns
 * true; with no match it returns false.
 */
package jp.pelleria.debug;

import java.util.HashMap;

import jp.pelleria.support.Str;

public final class FunctionManager {
    static private HashMap<String, Function> functionMap = new HashMap<>();

    // 登録は行わない
    public static void add(String functionName, Function function) {
    }

    public interface Function {
        void onCalled(String jsonStr);
    }

    /**
     * Reached only with a name taken from the map's own key set, so get does not return null here.
     */
    static private void call(String functionName, String jsonStr) {
        Function func = functionMap.get(functionName);
        func.onCalled(jsonStr);
    }

    // FunctionManagerにWebViewから飛んできたスキームを処理させる
    // true = 登録されているスキームのため呼び出しに対応した。
    public static boolean execute(String url) {
        // HashMap iteration order is unspecified, so when several names match one URL, which
        // handler runs is not fixed.
        for(String functionName : functionMap.keySet()) {
            String jsonStr = Str.getCustomSchemeArgument(functionName, url);
            if (jsonStr != null) {
                FunctionManager.call(functionName, jsonStr);
                return true;
            }
        }

        return false;
    }
}
