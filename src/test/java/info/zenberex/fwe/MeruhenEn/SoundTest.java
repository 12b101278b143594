package info.zenberex.fwe.MeruhenEn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;

/** Sound download, BGM, voice, and sound paused and resumed. */
public class SoundTest extends AppTest {

    @Test
    public void listedSoundFilesAreStored() throws Exception {
        start();
        // The stored file must equal the server's copy under stubs/server/sound byte for byte, so
        // the whole body is written.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/sound/bgm_title.wav")),
                Files.readAllBytes(activity.getFileStreamPath("bgm_title.wav").toPath()));
        assertTrue(activity.getFileStreamPath("voice_hello.wav").exists());
    }

    @Test
    public void storedFilesAreNotFetchedAgain() throws Exception {
        // This one byte differs from the served file, yet the file is not fetched again, so a file
        // is skipped because it is there, whatever its content.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("bgm_title.wav", Context.MODE_PRIVATE)) {
            out.write(1);
        }
        start();
        assertEquals(0, count(server.requests, "GET /game/sound/bgm_title.wav"));
        // The voice file was not written beforehand, so it is still fetched exactly once.
        assertEquals(1, count(server.requests, "GET /game/sound/voice_hello.wav"));
    }

    @Test
    public void downloadAnswersFalseWhenTheHostDoesNotAnswer() throws Exception {
        start();
        // A one-element array lets the anonymous callback hand back its result. It stays null if
        // the callback never runs, and then the assertEquals with FALSE fails.
        final Boolean[] answer = new Boolean[1];
        HTTPFileDownload download = new HTTPFileDownload(activity);
        download.setOnCallBack(new HTTPFileDownload.CallBackTask() {
            @Override
            public void CallBack(Boolean result) {
                answer[0] = result;
            }
        }, new HashMap<String, String>());
        // Nothing listens on localhost:8081 in this test, so the connection fails.
        download.execute("http://localhost:8081/");
        // The answer is read only after the download's log line appears.
        waitForLog("AppConst", "HTTPFileDownload: ", 1);
        assertEquals(Boolean.FALSE, answer[0]);
    }

    @Test
    public void bgmLoopsIsNotRestartedAndStops() throws Exception {
        start();
        page("app-api://bgm,play,bgm_title.wav");
        MediaPlayer player = activity.BGMPlayer;
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // Playing the same file again must keep the very same MediaPlayer, neither restarting it
        // nor replacing it.
        page("app-api://bgm,play,bgm_title.wav");
        assertSame(player, activity.BGMPlayer);
        page("app-api://bgm,stop");
        assertNull(activity.BGMPlayer);
        page("app-api://bgm,play,bgm_title.wav");
        // A play with no file name drops the BGM that was playing and logs the error checked
        // below.
        page("app-api://bgm,play");
        assertNull(activity.BGMPlayer);
        assertTrue(logs("AppConst").contains("エラー：ファイル名がない"));
    }

    @Test
    public void missingBgmIsDownloadedAgainThenPlayed() throws Exception {
        start();
        // The file is deleted after start, so this play finds no file and downloads it again.
        activity.deleteFile("bgm_title.wav");
        page("app-api://bgm,play,bgm_title.wav");
        // The third argument waits for the second success line, the first one having come from the
        // download at start.
        waitForLog("AppConst", "サウンド読み込み成功", 2);
        assertEquals(2, count(server.requests, "GET /game/sound/bgm_title.wav"));
        // The re-download, second from last among the recorded requests, carries the session
        // cookie that the app got at start.
        assertTrue(server.requests.get(server.requests.size() - 2).contains("cookie=session="));
        assertTrue(activity.BGMPlayer.isPlaying());
        assertEquals("bgm_title.wav", activity.nowBGM);
    }

    @Test
    public void voicePlaysOnceAndStops() throws Exception {
        start();
        page("app-api://voice,play,voice_hello.wav");
        assertTrue(activity.VoicePlayer.isPlaying());
        assertFalse(activity.VoicePlayer.isLooping());
        page("app-api://voice,stop");
        assertNull(activity.VoicePlayer);
    }

    @Test
    public void finishedVoiceCanBePlayedAgain() throws Exception {
        start();
        page("app-api://voice,play,voice_hello.wav");
        MediaPlayer finished = activity.VoicePlayer;
        // Two seconds of main-looper time take the player past the end of the sound, so it stops
        // by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(finished.isPlaying());
        page("app-api://voice,play,voice_hello.wav");
        assertTrue(activity.VoicePlayer.isPlaying());
        // Playing again releases the finished player (state END) and makes a new one rather than
        // reusing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(finished).getState());
    }

    @Test
    public void pauseAndRewardedVideoResumeOnlyWhatWasPlaying() throws Exception {
        start();
        page("app-api://voice,play,voice_hello.wav");
        // The voice has ended before the BGM starts, so only the BGM is playing at the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        page("app-api://bgm,play,bgm_title.wav");
        controller.pause();
        assertFalse(activity.BGMPlayer.isPlaying());
        controller.resume();
        assertTrue(activity.BGMPlayer.isPlaying());
        // Resuming must not restart the voice that had already finished.
        assertFalse(activity.VoicePlayer.isPlaying());
        activity.onRewardedVideoStarted();
        assertFalse(activity.BGMPlayer.isPlaying());
        activity.onRewardedVideoAdClosed();
        assertTrue(activity.BGMPlayer.isPlaying());
    }

    @Test
    public void pausedPlayersAreReleasedByStopAndDestroy() throws Exception {
        start();
        page("app-api://bgm,play,bgm_title.wav");
        page("app-api://voice,play,voice_hello.wav");
        activity.onRewardedVideoStarted();
        // The BGM is stopped while the video holds it paused, so the close must not bring it back.
        page("app-api://bgm,stop");
        activity.onRewardedVideoAdClosed();
        assertNull(activity.BGMPlayer);
        // The voice paused by the video still exists here; the activity's pause, stop and destroy
        // must release it.
        controller.pause().stop().destroy();
        assertNull(activity.VoicePlayer);
    }
}
