/*
 * Runs on the AsyncTask worker thread, with the host URL as its first argument, and reports to the
 * main thread through the optional CallBackTask. Every request, the list and each file, is built
 * by open with the headers from setOnCallBack and the activity's saved cookie. setOnCallBack
 * therefore needs to run before execute; without it open fails and the result is false.
 */
package info.zenberex.fwe.MeruhenEn;

import android.os.AsyncTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Downloads the sound data: game/sound/list names one file a line, and each file that app
 * storage does not hold yet is fetched from game/sound/<name>. The result is true when all
 * listed files are there, false on any failure.
 */
public class HTTPFileDownload extends AsyncTask<String, Void, Boolean> {

    public static class CallBackTask {
        public void CallBack(Boolean result) {
        }
    }

    private final MainActivity activity;
    private CallBackTask callBackTask;
    private Map<String, String> headers;

    public HTTPFileDownload(MainActivity activity) {
        this.activity = activity;
    }

    public void setOnCallBack(CallBackTask callBackTask, Map<String, String> headers) {
        this.callBackTask = callBackTask;
        this.headers = headers;
    }

    @Override
    protected Boolean doInBackground(String... hosts) {
        String host = hosts[0];
        String name = null;
        try {
            // The list body is read through the activity's ReadHTMLData. Any failure here leaves
            // name null, so the catch deletes nothing.
            String list = activity.ReadHTMLData(open(host + "game/sound/list").getInputStream());
            for (String line : list.split("\n")) {
                // trim also drops a trailing carriage return, so CRLF lists give clean names. For
                // the list "a.ogg\n\nb.ogg" with a.ogg already stored, the blank line and a.ogg
                // are skipped and only b.ogg is fetched.
                name = line.trim();
                if (name.isEmpty() || activity.getFileStreamPath(name).exists()) continue;
                AppConst.showLog("サウンド取得: " + name);
                HttpURLConnection conn = open(host + "game/sound/" + name);
                try (InputStream in = conn.getInputStream(); OutputStream out = activity.openFileOutput(name, MainActivity.MODE_PRIVATE)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                // Cleared only after both streams are closed, so name points at a file only while
                // that file may be partly written.
                name = null;
            }
            return true;
        } catch (Exception e) {
            AppConst.showError("HTTPFileDownload: " + e);
            //途中のファイルは残さない
            if (name != null) activity.deleteFile(name);
            return false;
        }
    }

    private HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        for (String key : headers.keySet()) {
            conn.addRequestProperty(key, headers.get(key));
        }
        conn.addRequestProperty("Cookie", activity.GetSavedCookie());
        return conn;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread after doInBackground. With no CallBackTask set, the result is
        // dropped.
        if (callBackTask != null) callBackTask.CallBack(result);
    }
}
