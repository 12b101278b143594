/*
 * Runs the app under Robolectric against a separately started game server and prints what the
 * device shows, asserting nothing. start() first wires the billing service and the media info
 * through host(), then builds MainActivity. It lets 4000 ms pass through run(), prints with
 * screen(), and then repeats load, run and screen for each line of the page file. run() keeps the
 * main looper's clock and real time moving together, so that work on the app's own threads can
 * post back to the main thread.
 */
package info.zenberex.fwe.MeruhenEn;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The app's start, with Robolectric as its Android host: the device's part and no more. Run it
 * with the game server stand-in listening:
 * mvn -q test -Dtest=StartApp -Dpage=example-page.txt
 * Each line of the page file is loaded into the view as the page navigating there.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // This sends Robolectric's log output to stdout, so the app's log lines appear among the
        // StartApp lines.
        ShadowLog.stream = System.out;
        // This must come before the activity is built, so the bind target and the media info are
        // in place when setup binds and plays.
        host(new BillingServiceStandIn(RuntimeEnvironment.getApplication()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(4000); // the sound download and the top page
        screen(activity);
        String page = System.getProperty("page");
        // With no page property, only the start screen is printed.
        if (page == null || page.isEmpty()) return;
        for (String line : Files.readAllLines(Paths.get(page))) {
            if (line.trim().isEmpty()) continue;
            System.out.println("StartApp: page " + line.trim());
            activity.mXWalkView.load(line.trim(), null);
            run(2000);
            screen(activity);
        }
    }

    // What the device shows and plays
    static void screen(MainActivity activity) {
        // The latest dialog may already have been dismissed, hence the isShowing check.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("StartApp: dialog " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        System.out.println("StartApp: BGM [" + activity.nowBGM + "] " + playing(activity.BGMPlayer)
                + ", voice [" + activity.nowVoice + "] " + playing(activity.VoicePlayer));
    }

    static String playing(MediaPlayer player) {
        // A null player, one never started or already released, counts as silent.
        return player != null && player.isPlaying() ? "playing" : "silent";
    }

    // The Play Store's billing service, and media info for every sound the device plays
    static void host(BillingServiceStandIn billing) {
        // Action and package must match the app's bind intent for Robolectric to hand back this
        // service.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), billing);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every data source lasts 1000 ms with no preparation delay, so a voice ends after
                // one second of looper time.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }

    // The device's clock and main thread go on while the app's threads work.
    static void run(long millis) throws InterruptedException {
        // Each 50 ms step advances the looper clock and also sleeps in real time, so background
        // threads progress. For example, run(4000) makes 80 steps and takes about 4 seconds.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
