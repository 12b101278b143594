/*
 * Page script calls request through the bridge. It does a blocking GET on the current AppConst
 * host, passes the response headers to the activity, and then loads a javascript: URL back into
 * the same view.
 */
package info.zenberex.fwe.MeruhenEn;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The page's "android" object. It fetches a game-host path with the app's headers and cookie, and
 * hands the body to the page function that the page names.
 */
public class JsRelay {

    private final MainActivity activity;
    private final XWalkView view;
    private final Map<String, String> headers;

    public JsRelay(MainActivity activity, XWalkView view, Map<String, String> headers) {
        this.activity = activity;
        this.view = view;
        this.headers = headers;
    }

    //例: android.request("game/api/status", "onStatus") → onStatus("<本文>")
    @JavascriptInterface
    public void request(String path, String callback) {
        // Starts empty so that a failed fetch still calls the page function, with an empty string.
        String body = "";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(AppConst.getCurrentHost() + path).openConnection();
            for (String key : headers.keySet()) {
                conn.addRequestProperty(key, headers.get(key));
            }
            conn.addRequestProperty("Cookie", activity.GetSavedCookie());
            conn.connect();
            activity.SaveHeaderData(conn.getHeaderFields());
            body = activity.ReadHTMLData(conn.getInputStream());
        } catch (Exception e) {
            AppConst.showError("JsRelay: " + e);
        }
        // JSONObject.quote turns the body into a JavaScript string literal, escaping quotes,
        // backslashes and line breaks: a body of a"b arrives as "a\"b".
        final String javascript = "javascript:" + callback + "(" + JSONObject.quote(body) + ")";
        // The view is only loaded on the UI thread, so the load is posted there rather than made
        // on the calling thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.load(javascript, null);
            }
        });
    }
}
