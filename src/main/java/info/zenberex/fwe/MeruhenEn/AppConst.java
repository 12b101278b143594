/*
 * Holds the app's shared settings and a small logging wrapper. The game host comes from a fixed
 * list through a static index: init resets it to the first entry and changeCurrentHost steps
 * through the list. Every log line goes out under the one tag.
 */
package info.zenberex.fwe.MeruhenEn;

import android.util.Log;
import android.widget.Button;

public class AppConst {

    private static final String TAG = "AppConst";

    //接続先ホスト（このマシン）
    private static final String[] HOSTS = {"http://localhost:8080/", "http://localhost:8081/"};
    private static int hostIndex = 0;

    public static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
    public static final String ADMOB_UNIT_ID_HP = "YOUR_ADMOB_UNIT_ID_HP";
    public static final String ADMOB_UNIT_ID_TICKET = "YOUR_ADMOB_UNIT_ID_TICKET";
    public static final String METAPS_APP_ID = "YOUR_METAPS_APP_ID";
    public static final String TAPJOY_SDK_KEY = "YOUR_TAPJOY_SDK_KEY";

    //起動時は最初のホスト
    public static void init() {
        hostIndex = 0;
    }

    public static String getCurrentHost() {
        return HOSTS[hostIndex];
    }

    //次のホストに切り替えてボタンに表示
    public static void changeCurrentHost(Button btn) {
        // The index wraps around, so with two hosts it goes 0, 1, 0, and the button always shows
        // the host now in use.
        hostIndex = (hostIndex + 1) % HOSTS.length;
        btn.setText(getCurrentHost());
        showLog("ホスト変更: " + getCurrentHost());
    }

    public static void showLog(String msg) {
        Log.d(TAG, msg);
    }

    public static void showError(String msg) {
        Log.e(TAG, msg);
    }
}
