/*
 * Tests the app's start, page loads and the load error dialog, mostly against AppTest's game
 * server and its recorded requests. pagesLoadedAtOnceGetTheirOwnResponses instead opens its own
 * listener on 8081 and uses answer() to reply to two overlapping requests in reverse order.
 * failedLoadShowsTheDialogAndRetryLoadsTheUrlAgain skips start(): it stops the server, builds the
 * activity itself and starts a new server before pressing retry.
 */
package info.zenberex.fwe.MeruhenEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import server.GameServer;

/** Start, pages and the load error dialog. */
public class StartTest extends AppTest {

    @Test
    public void topPageIsLoadedWithAppHeadersAfterTheSoundDownload() throws Exception {
        start();
        // The sound list is the first request, and the top page comes at index 3, after the sound
        // download's requests.
        assertTrue(server.requests.get(0).startsWith("GET /game/sound/list"));
        String top = server.requests.get(3);
        assertTrue(top.startsWith("GET /game/top/index"));
        assertTrue(top.contains("x-novel-application=gl"));
        assertTrue(top.contains("x-application-version=1"));
        String userAgent = activity.getSharedPreferences("user_pref", 0).getString("USER-AGENT", null);
        // The user agent sent must be the one the app stored under USER-AGENT in user_pref.
        assertTrue(top.contains("user-agent=" + userAgent));
    }

    @Test
    public void cookieAndSocialIdAreStoredAndSentWhileTheSpinnerShows() throws Exception {
        start();
        String socialId = activity.getSharedPreferences("user_pref", 0).getString("X-Open-Social-Id", null);
        assertNotNull(socialId);
        View spinner = activity.findViewById(R.id.loadingView);
        activity.mXWalkView.load(HOST + "game/shop/buyfinish", null);
        // load returns before the page is done, so the spinner is still visible here and gone only
        // after the loaded log line.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        waitForLog("XWalkView", "loaded " + HOST + "game/shop/buyfinish", 1);
        assertEquals(View.GONE, spinner.getVisibility());
        // The last recorded request is the buyfinish page, which must carry the stored social id
        // and the session cookie.
        String next = server.requests.get(server.requests.size() - 1);
        assertTrue(next.contains("x-open-social-id=" + socialId));
        assertTrue(next.contains("cookie=session="));
    }

    @Test
    public void pagesLoadedAtOnceGetTheirOwnResponses() throws Exception {
        start();
        activity.findViewById(R.id.button1).performClick();
        // Own listener on localhost:8081, opened before either request, so both connections queue
        // on it.
        final ServerSocket host = new ServerSocket(8081, 50, InetAddress.getByName("localhost"));
        final CountDownLatch firstAsked = new CountDownLatch(1);
        // The thread accepts the first connection, signals, and then answers the second before the
        // first, so the first request stays open while the second completes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket first = host.accept()) {
                    firstAsked.countDown();
                    try (Socket second = host.accept()) {
                        answer(second, "second");
                    }
                    answer(first, "first");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // One client instance serves both loads, called from two threads at once.
        final MainActivity.MyResourceClient client = activity.new MyResourceClient(activity.mXWalkView);
        final WebResourceResponse[] first = new WebResourceResponse[1];
        Thread page = new Thread(new Runnable() {
            @Override
            public void run() {
                first[0] = client.shouldInterceptLoadRequest(activity.mXWalkView, "http://localhost:8081/first");
            }
        });
        page.start();
        // The latch ensures the first request has connected before the second starts, so the two
        // overlap.
        firstAsked.await();
        // Returns once "second" has been answered; only then does the first request get "first".
        client.shouldInterceptLoadRequest(activity.mXWalkView, "http://localhost:8081/second");
        page.join();
        host.close();
        // The first load must get "first" even though "second" arrived while it waited, so
        // responses are not swapped between concurrent loads.
        assertEquals("first", new String(first[0].getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Answers the request on socket with body, once its headers are read. */
    static void answer(Socket socket, String body) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        // Reads the header lines up to the blank line that ends them; the loop body is empty on
        // purpose.
        for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
        }
        // Content-Length is body.length() in chars, which equals the byte count only for ASCII
        // bodies like these. Connection: close ends the exchange after one reply.
        socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
                + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void failedLoadShowsTheDialogAndRetryLoadsTheUrlAgain() throws Exception {
        // The server is stopped before the activity is built, so both the sound download and the
        // top page fail.
        server.stop();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitForLog("XWalkView", "load error " + HOST + "game/top/index", 1);
        assertTrue(logs("AppConst").contains("サウンド読み込み失敗"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("通信エラー", shadowOf(dialog).getTitle());
        // A new server on 8080 comes up before retry, so the retried load can reach it.
        server = new GameServer(8080);
        View retry = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("リトライ", ((android.widget.Button) retry).getText().toString());
        retry.performClick();
        // Passes once the top page is requested again.
        waitForRequest("GET /game/top/index", 1);
    }
}
