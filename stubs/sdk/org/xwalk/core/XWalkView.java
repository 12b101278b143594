/*
 * Stand-in for Crosswalk's XWalkView: it renders nothing. A load asks the resource client as a
 * browser would, fetches the page on a background thread when the client does not, keeps the
 * history and reports the load's end or error on the main thread. javascript: URLs are logged.
 */
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class XWalkView extends FrameLayout {
    static final String TAG = "XWalkView";

    /** The objects that addJavascriptInterface hands to the page, by name. */
    public final Map<String, Object> javascriptInterfaces = new HashMap<String, Object>();
    private final XWalkNavigationHistory history = new XWalkNavigationHistory(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private XWalkResourceClient client;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResourceClient(XWalkResourceClient client) {
        this.client = client;
    }

    public void addJavascriptInterface(Object object, String name) {
        javascriptInterfaces.put(name, object);
    }

    /**
     * The content argument is ignored here, unlike Crosswalk, which shows a non-null content as
     * the page itself, with url as its base.
     */
    public void load(String url, String content) {
        load(url, content, null);
    }

    public void load(String url, String content, Map<String, String> headers) {
        Log.i(TAG, "load " + url);
        // A javascript: URL is only logged and never run, and the history does not change, whereas
        // Crosswalk runs such a script in the current page.
        if (url.startsWith("javascript:") || client.shouldOverrideUrlLoading(this, url)) return;
        history.add(url);
        open(url, headers);
    }

    void open(final String url, final Map<String, String> headers) {
        final XWalkView view = this;
        client.onLoadStarted(view, url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                WebResourceResponse response = client.shouldInterceptLoadRequest(view, url);
                Runnable end;
                try {
                    InputStream in;
                    if (response != null) {
                        in = response.getData();
                    } else {
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        if (headers != null) {
                            for (String key : headers.keySet()) conn.addRequestProperty(key, headers.get(key));
                        }
                        in = conn.getInputStream();
                    }
                    byte[] buf = new byte[8192];
                    while (in.read(buf) > 0) {
                    }
                    in.close();
                    Log.i(TAG, "loaded " + url);
                    end = new Runnable() {
                        @Override
                        public void run() {
                            client.onLoadFinished(view, url);
                        }
                    };
                } catch (final IOException e) {
                    Log.i(TAG, "load error " + url + ": " + e);
                    end = new Runnable() {
                        @Override
                        public void run() {
                            // The error code here is always -1, where Crosswalk reports one of its
                            // own error codes.
                            client.onReceivedLoadError(view, -1, e.toString(), url);
                        }
                    };
                }
                handler.post(end);
            }
        }).start();
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return history;
    }

    /**
     * The mode is ignored here, and the page is fetched again without the headers it first had,
     * whereas in Crosswalk the mode decides whether the cache is bypassed.
     */
    public void reload(int mode) {
        history.reload();
    }

    /**
     * This and the lifecycle calls below only log, unlike Crosswalk, where pauseTimers and
     * resumeTimers stop and restart the page's JavaScript timers.
     */
    public void pauseTimers() {
        Log.i(TAG, "pauseTimers");
    }

    public void resumeTimers() {
        Log.i(TAG, "resumeTimers");
    }

    public void onHide() {
        Log.i(TAG, "onHide");
    }

    public void onShow() {
        Log.i(TAG, "onShow");
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }
}
