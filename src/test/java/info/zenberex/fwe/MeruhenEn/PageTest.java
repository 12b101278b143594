package info.zenberex.fwe.MeruhenEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Button;

import com.google.android.gms.ads.reward.RewardItem;
import com.tapjoy.TJActionRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Ad check and show, analytics, external links, the page bridge, page buttons and the lifecycle. */
public class PageTest extends AppTest {
    /**
     * A reward of type Hp and amount 1, fed to onRewarded after an ad is shown.
     */
    final RewardItem hp = new RewardItem() {
        @Override
        public String getType() {
            return "Hp";
        }

        @Override
        public int getAmount() {
            return 1;
        }
    };

    @Test
    public void readyAdsAreAnswered() throws Exception {
        start();
        // A check on a ready placement must be answered with a <service>.<placement>Show() call to
        // the page.
        page("app-api://tapjoy,check,CurrencyShop");
        page("app-api://iron,check,ISOfferWall");
        page("app-api://tapjoy,check,InsufficientHp");
        assertTrue(logs("XWalkView").containsAll(Arrays.asList("load javascript:tapjoy.CurrencyShopShow();",
                "load javascript:iron.ISOfferWallShow();", "load javascript:tapjoy.InsufficientHpShow();")));
    }

    @Test
    public void unreadyPlacementsGetNoAnswer() throws Exception {
        start();
        // A show before any check, the check after it, and a check on an unknown placement must
        // all get no Show answer.
        page("app-api://tapjoy,show,CurrencyShop");
        page("app-api://tapjoy,check,CurrencyShop");
        page("app-api://tapjoy,check,Unknown");
        assertEquals(0, count(logs("XWalkView"), "load javascript:tapjoy.CurrencyShopShow"));
        assertEquals(0, count(logs("XWalkView"), "load javascript:tapjoy.UnknownShow"));
        // With no Tapjoy placement object, check and show must still give no Show answer, and the
        // test expects two tapjoy.hide() loads in all.
        activity.tjPlacementShop = null; // as before Tapjoy connects, or after its connect failed
        page("app-api://tapjoy,check,CurrencyShop");
        page("app-api://tapjoy,show,CurrencyShop");
        assertEquals(0, count(logs("XWalkView"), "load javascript:tapjoy.CurrencyShopShow"));
        assertEquals(2, count(logs("XWalkView"), "load javascript:tapjoy.hide();"));
    }

    @Test
    public void adMobVideoArrivingAfterThePageMovedOnIsNotAnswered() throws Exception {
        start();
        page("app-api://tapjoy,check,InsufficientHp");
        // The page moves to the shop page before the rewarded video finishes loading, so the late
        // load must not add a second InsufficientHp answer.
        page(HOST + "game/shop/buyfinish");
        activity.onRewardedVideoAdLoaded();
        assertEquals(1, count(logs("XWalkView"), "load javascript:tapjoy.InsufficientHpShow();"));
    }

    @Test
    public void shownAdsHideThePromptRewardAndComeBack() throws Exception {
        start();
        page("app-api://tapjoy,check,InsufficientHp");
        // A show with a trailing 12 must reward through admob.getHp(12); the second show has no
        // number and must give getHp(0).
        page("app-api://tapjoy,show,InsufficientHp,12");
        activity.onRewarded(hp);
        page("app-api://tapjoy,check,InsufficientHp");
        page("app-api://tapjoy,show,InsufficientHp");
        activity.onRewarded(hp);
        page("app-api://iron,show,ISOfferWall");
        List<String> view = logs("XWalkView");
        assertTrue(view.containsAll(Arrays.asList("load javascript:tapjoy.hide();", "load javascript:admob.getHp(12)",
                "load javascript:admob.getHp(0)", "load javascript:iron.hide();")));
        assertTrue(logs("ironSource").contains("showOfferwall"));

        page("app-api://tapjoy,show,CurrencyShop");
        // Dismissing the shop content must request the CurrencyShop placement again, which makes
        // the count under the Tapjoy tag 2.
        activity.onContentDismiss(activity.tjPlacementShop);
        assertEquals(2, count(logs("Tapjoy"), "requestContent CurrencyShop"));
        // A one-element array, so the anonymous request can set it, since captured locals must be
        // final.
        final boolean[] completed = {false};
        activity.onPurchaseRequest(activity.tjPlacementShop, new TJActionRequest() {
            @Override
            public void completed() {
                completed[0] = true;
            }
        }, "gem100");
        // A purchase request from the placement must bring MainActivity back with SINGLE_TOP and
        // CLEAR_TOP and complete the request.
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        assertTrue(completed[0]);
    }

    @Test
    public void analyticsCommandsReachMetapsAndTheLanguageIsSentOnce() throws Exception {
        start();
        // Event commands must become trackEvent with their two or three values, a consumption must
        // become trackSpend, and Attribute,ja,lang must become setAttribute lang=ja.
        page("app-api://metaps,UserEvents,quest,clear,3");
        page("app-api://metaps,UserEvents,quest,start");
        page("app-api://metaps,ConsumptionEvents,shop,gem,100");
        page("app-api://metaps,Attribute,ja,lang");
        // Creating a second activity must not send the terminal language again, so the count below
        // stays 1 across both creates.
        Robolectric.buildActivity(MainActivity.class).create();
        List<String> metaps = logs("Metaps");
        assertTrue(metaps.containsAll(Arrays.asList("trackEvent quest clear 3", "trackEvent quest start",
                "trackSpend shop gem 100", "setAttribute lang=ja")));
        assertEquals(1, count(metaps, "setAttribute Terminal language="));
    }

    @Test
    public void externalUrlOpensInChrome() throws Exception {
        start();
        page("external-url://https://example.com/news");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.chrome", intent.getComponent().getPackageName());
        assertEquals("https://example.com/news", intent.getDataString());
    }

    @Test
    public void externalUrlFallsBackToTheDefaultBrowser() throws Exception {
        start();
        // With activity checks on, only intents that resolve can start. Only the plain VIEW intent
        // for the URL is made to resolve, so the app must fall back to it with no component.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news")), browser);
        page("external-url://https://example.com/news");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNull(intent.getComponent());
        assertEquals("https://example.com/news", intent.getDataString());
    }

    @Test
    public void pageBridgeFetchesWithTheAppsHeadersAndAnswersThePage() throws Exception {
        start();
        // The bridge object is registered under the name android, and calling it on the test
        // thread runs the fetch before the asserts.
        JsRelay relay = (JsRelay) activity.mXWalkView.javascriptInterfaces.get("android");
        relay.request("game/shop/buyfinish", "onPage");
        String request = server.requests.get(server.requests.size() - 1);
        assertTrue(request.startsWith("GET /game/shop/buyfinish"));
        // The request the server recorded must carry both the app's x-novel-application header and
        // the saved session cookie.
        assertTrue(request.contains("x-novel-application=gl"));
        assertTrue(request.contains("cookie=session="));
        // The body reaches onPage as a quoted string literal, hence the double quote before
        // <html>.
        assertEquals(1, count(logs("XWalkView"), "load javascript:onPage(\"<html><body><h1>"));
    }

    @Test
    public void pageButtonsChangeHostAndNavigate() throws Exception {
        start();
        page(HOST + "game/shop/buyfinish");
        // The counts are cumulative: start already fetched the top page once, so button2 brings it
        // to 2, and button3 and button4 each fetch the shop page once more.
        waitForRequest("GET /game/shop/buyfinish", 1);
        activity.findViewById(R.id.button2).performClick();
        waitForRequest("GET /game/top/index", 2);
        activity.findViewById(R.id.button3).performClick();
        waitForRequest("GET /game/shop/buyfinish", 2);
        activity.findViewById(R.id.button4).performClick();
        waitForRequest("GET /game/shop/buyfinish", 3);
        Button host = activity.findViewById(R.id.button1);
        // The host button must move to the second host and show it as its text.
        host.performClick();
        assertEquals("http://localhost:8081/", AppConst.getCurrentHost());
        assertEquals("http://localhost:8081/", host.getText().toString());
    }

    @Test
    public void lifecycleReachesTheViewSdksAndBilling() throws Exception {
        start();
        // One pass through pause, resume, a new intent, pause, stop and destroy. Each SDK must see
        // its matching calls, and the activity's billing connection must end up unbound.
        controller.pause().resume().newIntent(new Intent()).pause().stop().destroy();
        assertTrue(logs("XWalkView").containsAll(Arrays.asList("pauseTimers", "onHide", "resumeTimers", "onShow", "onDestroy")));
        assertEquals(1, count(logs("XWalkView"), "onNewIntent"));
        assertTrue(logs("AdMob").containsAll(Arrays.asList("pause", "resume", "destroy")));
        assertTrue(logs("ironSource").containsAll(Arrays.asList("onPause", "onResume")));
        assertTrue(logs("Metaps").contains("stop"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(activity.mServiceConn));
    }
}
