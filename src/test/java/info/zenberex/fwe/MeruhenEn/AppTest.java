/*
 * Base for the app's Robolectric tests. Before each test, a game server starts on port 8080 and
 * the billing object is handed to StartApp.host; after each test, the base waits for the app's own
 * threads to finish before stopping the server. The helpers poll in 10 ms steps, each advancing
 * the paused main looper and then sleeping in real time, so both main-thread and background work
 * move on. Waits give up after 500 steps and then assert.
 */
package info.zenberex.fwe.MeruhenEn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.GameServer;

/** The app as StartApp hosts it, against the game server and billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Matches the server's port and AppConst's first host, and start's wait for the top page is
     * built on it.
     */
    static final String HOST = "http://localhost:8080/";
    GameServer server;
    BillingServiceStandIn billing = new BillingServiceStandIn(RuntimeEnvironment.getApplication());
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void host() throws Exception {
        server = new GameServer(8080);
        StartApp.host(billing);
    }

    /** The app's threads end while the server answers, so none of them reaches the next test. */
    @After
    public void stopServer() throws Exception {
        // Gives the app's threads about five seconds, after which the server is stopped
        // regardless.
        for (int i = 0; i < 500 && appThreadsRun(); i++) idle(10);
        server.stop();
    }

    static boolean appThreadsRun() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The calling test thread runs info.zenberex test code, so without this skip the check
            // would always be true.
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                // A thread counts as running while any of its frames is app code, org.xwalk code
                // or an AsyncTask.
                if (name.startsWith("info.zenberex.") || name.startsWith("org.xwalk.") || name.startsWith("android.os.AsyncTask")) return true;
            }
        }
        return false;
    }

    /** Starts the app and waits for the top page. */
    void start() throws Exception {
        // setup runs create, start and resume; the top page load is then awaited through the
        // view's log.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitForLog("XWalkView", "loaded " + HOST + "game/top/index", 1);
    }

    /** The page navigating to url, and the app's answer. */
    void page(String url) throws Exception {
        activity.mXWalkView.load(url, null);
        idle(10);
    }

    void waitForLog(String tag, String prefix, int times) throws Exception {
        for (int i = 0; i < 500 && count(logs(tag), prefix) < times; i++) idle(10);
        // One more step after the condition is met lets the work that follows the log line finish
        // before the assertion.
        idle(10);
        assertTrue(prefix, count(logs(tag), prefix) >= times);
    }

    void waitForRequest(String prefix, int times) throws Exception {
        for (int i = 0; i < 500 && count(server.requests, prefix) < times; i++) idle(10);
        idle(10);
        assertTrue(prefix, count(server.requests, prefix) >= times);
    }

    static int count(List<String> lines, String prefix) {
        int n = 0;
        // Iterates over a copy because app threads may append to the list meanwhile, which would
        // break iteration over the live list.
        for (String line : new ArrayList<String>(lines)) if (line.startsWith(prefix)) n++;
        return n;
    }

    /** The device's clock and main thread go on while the app's threads work. */
    static void idle(long millis) throws InterruptedException {
        // The paused main looper only runs posted tasks and timers when advanced, so they run
        // here; the real sleep then lets worker threads proceed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }
}
