package info.zenberex.fwe.MeruhenEn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.gson.Gson;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.metaps.analytics.Analytics;
import com.metaps.common.Metaps;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import info.zenberex.fwe.MeruhenEn.util.IabHelper;
import info.zenberex.fwe.MeruhenEn.util.IabResult;
import info.zenberex.fwe.MeruhenEn.util.Inventory;
import info.zenberex.fwe.MeruhenEn.util.Purchase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class MainActivity extends Activity implements TJPlacementListener, RewardedVideoAdListener {

    /**
     * Starts as "" but onCreate replaces it with the stored value or null; null means no ID is
     * known yet, and SaveHeaderData adopts a header ID only while it is null. requestBilling takes
     * its last five characters, so a purchase needs a non-null ID of at least five characters.
     */
    String social_id = "";
    private SharedPreferences pref;
    /**
     * One map object holds the headers added to every page load, intercepted request and purchase
     * check; the same object is handed to JsRelay and to each HTTPFileDownload, and SaveHeaderData
     * adds the social ID to it later.
     */
    private Map<String, String> extraHeaders;
    public XWalkCookieManager mXCookieManager;
    public XWalkView mXWalkView = null;

    private ImageView loadingView;

    MediaPlayer BGMPlayer;
    MediaPlayer VoicePlayer;
    /**
     * Name of the file loaded in BGMPlayer, or "" when there is none; a play request for the name
     * already here is ignored.
     */
    String nowBGM = "";
    /**
     * Same role as nowBGM for the voice player, but the completion listener clears it so a
     * finished clip can be requested again.
     */
    String nowVoice = "";
    /**
     * True only when PauseSound paused a player that was playing, so ResumeSound restarts just
     * what PauseSound stopped.
     */
    boolean pauseBGM;
    boolean pauseVoice;
    /**
     * Created during field initialisation on the main thread, so runnables posted to it run on the
     * UI thread; bridge commands and the payment thread's page loads go through it.
     */
    final Handler handler = new Handler();
    /**
     * Placement name of the AdMob rewarded video loaded or being loaded; reset to "" when the
     * video closes, rewards or fails to load, so the next check requests a fresh one.
     */
    String current_admMovie = "";
    /**
     * Placement the page last asked to check; cleared on every intercepted navigation, and
     * onRewardedVideoAdLoaded shows a video only while this still equals current_admMovie.
     */
    String current_placement = "";

    /**
     * Set by each "show" bridge command (or "0" when the command has no fourth part) and written
     * unquoted into the JavaScript reward call.
     */
    String gameEventid;

    //Tapjoy
    TJPlacement tjPlacementShop;

    //Iron Source
    boolean is_offerwall_available;

    //admob
    private RewardedVideoAd admMovie;

    //ショップ
    IInAppBillingService mService;
    private IabHelper mBillingHelper;
    /**
     * Set by StartPayment and read later by the billing listeners, requestBilling and SavePayment;
     * a second StartPayment before the first flow ends overwrites both.
     */
    String PRODUCT_ID;
    String PAYMENT_ID;

    /**
     * mService is the raw billing binder used by PaymentServerCheck to consume and look up items;
     * it is null until the asynchronous bind connects and again after a disconnect.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs before any AppConst value below is read, the current host included.
        AppConst.init();

        // Binding finishes asynchronously, so mService is still null when onCreate returns.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        //アプリにデータ保存用
        pref = getSharedPreferences("user_pref", Context.MODE_PRIVATE);

        //共通追加ヘッダー
        extraHeaders = new HashMap<String, String>();
        extraHeaders.put("X-NOVEL-APPLICATION", "gl");
        // The version code is sent as text, e.g. versionCode 12 gives "12"; getVersionCode returns
        // 0 when the package lookup fails.
        extraHeaders.put("X-APPLICATION-VERSION", String.valueOf(getVersionCode(this)));

        //ソーシャルIDセット
        social_id = pref.getString("X-Open-Social-Id", null);
        if ( social_id != null) {
            extraHeaders.put("X-Open-Social-Id", social_id);
        }

        // The resource client and the "android" JavaScript interface are attached before the first
        // load so the first page already has both.
        mXWalkView = findViewById(R.id.xWalkWebView);
        mXWalkView.setResourceClient(new MyResourceClient(mXWalkView));
        mXWalkView.addJavascriptInterface(new JsRelay(this, mXWalkView, extraHeaders), "android");

        //ページ操作を行うボタン
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any button other than the first three reloads the page, which is what the fourth
                // button does.
                if (v.getId() == R.id.button1) Debug_ChangeHostURL();
                else if (v.getId() == R.id.button2) Debug_BrowserBack();
                else if (v.getId() == R.id.button3) Debug_BrowserForward();
                else Debug_BrowserReload();
            }
        };
        for (int id : new int[]{R.id.button1, R.id.button2, R.id.button3, R.id.button4}) {
            findViewById(id).setOnClickListener(buttonListener);
        }

        //クッキーマネージャーの設定
        mXCookieManager = new XWalkCookieManager();
        mXCookieManager.setAcceptCookie(true);
        mXCookieManager.setAcceptFileSchemeCookies(true);

        //ユーザーエージェントを保存
        SharedPreferences.Editor e = pref.edit();
        // A separate platform WebView supplies the default user agent string, saved so the native
        // connections in PaymentServerCheck and shouldInterceptLoadRequest can send it as
        // User-Agent.
        e.putString("USER-AGENT", new WebView(this).getSettings().getUserAgentString());
        e.apply();

        //Tapjoy
        connectToTapjoy();

        //iron Source
        connectIronSource();

        //admob
        MobileAds.initialize(getApplicationContext(), AppConst.ADMOB_APP_ID);
        // This activity is the rewarded video listener, so the onRewarded* callbacks below receive
        // its events.
        admMovie = MobileAds.getRewardedVideoAdInstance(this);
        admMovie.setRewardedVideoAdListener(this);

        //metaps
        Metaps.initialize(this, AppConst.METAPS_APP_ID);
        Analytics.setLocationEnabled(false);
        Metaps.setGcmSenderId("YOUR_GCM_SENDER_ID");
        Analytics.start(this);
        // The flag is written before SubmitAttribute runs, so the language attribute is sent once
        // per install; it reuses the editor already applied above, and apply writes again.
        boolean sended = pref.getBoolean("METAPS-CHECK-LANGUAGE", false);
        if (! sended) {
            e.putBoolean("METAPS-CHECK-LANGUAGE", true);
            e.apply();
            SubmitAttribute("", "Terminal language");
            AppConst.showLog("Metaps 端末言語の判定");
        }

        //サウンドデータのダウンロード
        HTTPFileDownload fileDownload = new HTTPFileDownload(MainActivity.this);
        fileDownload.setOnCallBack(new HTTPFileDownload.CallBackTask() {
            @Override
            public void CallBack(Boolean result){
                super.CallBack(result);
                AppConst.showLog("HTTPFileDownload : 非同期処理が終了しました。");
                if( result ){
                    AppConst.showLog("サウンド読み込み成功");
                } else {
                    AppConst.showLog("サウンド読み込み失敗");
                }
                // ResumePayment returns true only when a purchase backup exists, and
                // PaymentServerCheck then loads the buyfinish page or the top page itself.
                // The page is loaded whatever the download's answer: BGMControll and
                // VoiceControll fetch a missing file again.
                if (! ResumePayment() ){ //決済の中断時以外はトップページ遷移
                    BrowserTop();
                }
            }
        }, extraHeaders);
        // Sound files are fetched before the first page load, and the page is loaded only from
        // the callback, once the download has answered.
        fileDownload.execute(AppConst.getCurrentHost());
    }

    //レスポンスのヘッダー解析
    public void SaveHeaderData(Map<String,List<String>> headers) {
        AppConst.showLog("ヘッダー: " + headers.keySet());
        if (headers.containsKey("Set-Cookie")) {
            List<String> setCookies =  headers.get("Set-Cookie");
            for (String co : setCookies)
            {
                AppConst.showError("Cookieを保存");
                mXCookieManager.setCookie(AppConst.getCurrentHost(), co);
            }
            mXCookieManager.flushCookieStore();
        }else{
            AppConst.showError("Cookieないよ");
        }

        //ソーシャル情報
        if (social_id == null && headers.containsKey("X-Open-Social-Id")) {
            List<String> idlist =  headers.get("X-Open-Social-Id");
            social_id = idlist.get(0);

            //ソーシャルIDの保存
            SharedPreferences.Editor e = pref.edit();
            e.putString("X-Open-Social-Id", social_id);
            e.apply();

            //ヘッダー更新
            extraHeaders.put("X-Open-Social-Id", social_id);

            //プラットフォームにセット
            Tapjoy.setUserID(social_id);
            IronSource.setUserId(social_id);
            IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.OFFERWALL);
            AppConst.showLog("ソーシャルID : " + social_id);
        }
    }

    //クッキーの読み出し
    public String GetSavedCookie(){
        // Reads the cookies stored for the current host, the same value the native requests send
        // in their Cookie header.
        String cookies = mXCookieManager.getCookie(AppConst.getCurrentHost());
        AppConst.showLog("Cookie読出");
        return cookies;
    }

    //トップページの読み込み
    private void BrowserTop() {
        // The path is appended straight after the host string, with no separator added.
        if (mXWalkView != null) {
            String url = AppConst.getCurrentHost() + "game/top/index";
            mXWalkView.load(url, null, extraHeaders);
        }
    }

    //バージョン取得
    public static int getVersionCode(Context context) {
        // Returns 0 when the package lookup fails, which the version header then carries.
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppConst.showError(e.toString());
        }
        return versionCode;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tapjoy is told about each start and stop of this activity; Metaps analytics is stopped
        // on every onStop.
        Tapjoy.onActivityStart(this);
    }
    @Override
    protected void onStop() {
        super.onStop();
        Tapjoy.onActivityStop(this);
        Analytics.stop(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Web timers are paused and the view hidden; PauseSound marks only players that are
        // playing, so onResume restarts exactly those.
        if (mXWalkView != null) {
            mXWalkView.pauseTimers();
            mXWalkView.onHide();
        }
        admMovie.pause(this);
        IronSource.onPause(this);
        PauseSound();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: web timers, both ad SDKs and the sounds PauseSound paused are resumed.
        if (mXWalkView != null) {
            mXWalkView.resumeTimers();
            mXWalkView.onShow();
        }
        admMovie.resume(this);
        IronSource.onResume(this);
        ResumeSound();
    }
    @Override
    protected void onDestroy() {
        // The billing helper is disposed and set to null, which makes the billing callbacks, each
        // of which checks mBillingHelper for null, return early if they arrive later.
        super.onDestroy();
        if (mXWalkView != null) {
            mXWalkView.onDestroy();
        }
        if (mBillingHelper != null)
            mBillingHelper.dispose();
        mBillingHelper = null;
        if (mServiceConn != null) {
            unbindService(mServiceConn);
        }
        admMovie.destroy(this);
        StopBGM();
        StopVoice();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The web view sees every result first; IabHelper then claims purchase results, such as
        // the request code 11000 used by mGotInventoryListener, and only unclaimed results reach
        // super.
        if (mXWalkView != null) {
            mXWalkView.onActivityResult(requestCode, resultCode, data);
        }
        // ショップ連携の応答検知
        if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /* SINGLE_TOPで起動された際のインテントをXWalkViewに渡す */
    @Override
    protected void onNewIntent(Intent intent) {
        // The Tapjoy purchase and reward handlers start this activity with SINGLE_TOP and
        // CLEAR_TOP; when this instance is reused the intent arrives here.
        if (mXWalkView != null) {
            mXWalkView.onNewIntent(intent);
        }
    }

    private  void  BGMControll(String action, final String filename) {
        if (action.equals("play")) {
            if (! nowBGM.equals(filename)) {
                StopBGM();
                if (filename == null) {
                    AppConst.showError("エラー：ファイル名がない");
                }else{
                    try {
                        FileInputStream fs = openFileInput(filename);
                        BGMPlayer = new MediaPlayer();
                        // MediaPlayer keeps its own use of the descriptor once setDataSource
                        // returns, so the stream is closed right after.
                        BGMPlayer.setDataSource(fs.getFD());
                        fs.close();
                        setVolumeControlStream(AudioManager.STREAM_MUSIC);
                        BGMPlayer.setLooping(true);
                        // prepare is synchronous, so start can follow at once.
                        BGMPlayer.prepare();
                        BGMPlayer.start();
                        nowBGM = filename;
                        pauseBGM = false;

                        //再生終了のイベント
                        BGMPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                AppConst.showLog("再生終了");
                            }
                        });
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        BGMPlayer = null;

                        //音声ファイル在中のホームページ
                        HTTPFileDownload fileDownload = new HTTPFileDownload(MainActivity.this);
                        fileDownload.setOnCallBack(new HTTPFileDownload.CallBackTask() {
                            @Override
                            public void CallBack(Boolean result){
                                super.CallBack(result);
                                AppConst.showLog("HTTPFileDownload : 非同期処理が終了しました。");
                                if( result ){
                                    AppConst.showLog("サウンド読み込み成功");
                                    File file = getFileStreamPath(filename);
                                    if (file.exists()) {
                                        //再帰
                                        BGMControll(action, filename);
                                    }
                                } else {
                                    AppConst.showLog("サウンド読み込み失敗");
                                }
                            }
                        }, extraHeaders);
                        fileDownload.execute(AppConst.getCurrentHost());
                    } catch (IOException e) {
                        AppConst.showError("BGM再生エラー");
                        e.printStackTrace();
                    }
                }
            }

        }else if (action.equals("stop")) {
            StopBGM();
        }
    }

    /**
     * Any player that is there is released, whether playing, paused or finished, and nowBGM is
     * cleared.
     */
    private void StopBGM() {
        if (BGMPlayer != null) {
            BGMPlayer.stop();
            BGMPlayer.reset();
            BGMPlayer.release();
            BGMPlayer = null;
            nowBGM = "";
            pauseBGM = false;
        }
    }

    /**
     * Works like BGMControll for the voice player, except that clips play once and completion
     * clears nowVoice; a missing file is downloaded and retried in the same way, once.
     */
    private  void  VoiceControll(String action, final String filename) {
        if (action.equals("play")) {
            if (! nowVoice.equals(filename)) {
                StopVoice();
                if (filename == null) {
                    AppConst.showError("エラー：ファイル名がない");
                }else{
                    try {
                        FileInputStream fs = openFileInput(filename);
                        VoicePlayer = new MediaPlayer();
                        VoicePlayer.setDataSource(fs.getFD());
                        fs.close();
                        setVolumeControlStream(AudioManager.STREAM_MUSIC);
                        VoicePlayer.setLooping(false);
                        VoicePlayer.prepare();
                        VoicePlayer.start();
                        nowVoice = filename;
                        pauseVoice = false;

                        //再生終了のイベント
                        VoicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                AppConst.showLog("再生終了");
                                // A finished clip may be played again; the next play releases this player.
                                nowVoice = "";
                            }
                        });
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        VoicePlayer = null;

                        //音声ファイル在中のホームページ
                        HTTPFileDownload fileDownload = new HTTPFileDownload(MainActivity.this);
                        fileDownload.setOnCallBack(new HTTPFileDownload.CallBackTask() {
                            @Override
                            public void CallBack(Boolean result){
                                super.CallBack(result);
                                AppConst.showLog("HTTPFileDownload : 非同期処理が終了しました。");
                                if( result ){
                                    AppConst.showLog("サウンド読み込み成功");
                                    File file = getFileStreamPath(filename);
                                    if (file.exists()) {
                                        //再帰
                                        VoiceControll(action, filename);
                                    }
                                } else {
                                    AppConst.showLog("サウンド読み込み失敗");
                                }
                            }
                        }, extraHeaders);
                        fileDownload.execute(AppConst.getCurrentHost());
                    } catch (IOException e) {
                        AppConst.showError("Voice再生エラー");
                        e.printStackTrace();
                    }
                }
            }

        }else if (action.equals("stop")) {
            StopVoice();
        }
    }

    /**
     * Releases the voice player whatever its state and clears its name and pause mark; with no
     * player nothing changes.
     */
    private void StopVoice() {
        if (VoicePlayer != null) {
            VoicePlayer.stop();
            VoicePlayer.reset();
            VoicePlayer.release();
            VoicePlayer = null;
            nowVoice = "";
            pauseVoice = false;
        }
    }

    /**
     * Only players that are playing are paused and marked, so a voice clip that already finished
     * is not restarted by ResumeSound. Called from onPause and when a rewarded video starts.
     */
    private void PauseSound(){
        if (BGMPlayer != null && BGMPlayer.isPlaying()) {
            BGMPlayer.pause();
            pauseBGM = true;
        }
        if (VoicePlayer != null && VoicePlayer.isPlaying()) {
            VoicePlayer.pause();
            pauseVoice = true;
        }
    }
    /**
     * Restarts only players marked by PauseSound and clears the marks. After a rewarded video both
     * onRewarded and onRewardedVideoAdClosed call this; the second call finds no marks and does
     * nothing.
     */
    private void ResumeSound(){
        if (BGMPlayer != null && pauseBGM) {
            BGMPlayer.start();
            pauseBGM = false;
        }
        if (VoicePlayer != null && pauseVoice) {
            VoicePlayer.start();
            pauseVoice = false;
        }
    }

    //決済スタート
    private void StartPayment(String product_id, String payment_id) {
        // Reached from the "payment" bridge command; the IDs are kept in fields because the
        // asynchronous billing listeners read them later.
        AppConst.showLog("購入処理スタート product_id: " + product_id + " ,  payment_id: " + payment_id);
        PRODUCT_ID = product_id;
        PAYMENT_ID = payment_id;
        setupBilling();
    }
    //決済準備
    private void setupBilling() {
        // The first call creates the helper and runs the asynchronous setup, whose success leads
        // to the inventory query; later calls reuse the helper and query straight away.
        if(mBillingHelper == null){
            // ベース64エンコードされた署名をアプリのコードに複数回含めないようにします。難読化すると作業が複雑になります。
            mBillingHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

            // 非同期set upの開始。これが完了すると、上のOnIabSetupFinishedListenerメソッドで呼び出されます。
            mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    AppConst.showLog("セットアップ完了");
                    if (!result.isSuccess()){
                        AppConst.showLog("セットアップ失敗");
                        return;
                    }

                    // IabHelperインスタンスをチェックします。
                    // 設定処理中にdisposeが呼び出されている場合があり、そのような場合はmBillingHelperがnullになっています。
                    if (mBillingHelper == null ){
                        return;
                    }

                    AppConst.showLog("セットアップ成功。購入済みアイテムを取得する");
                    mBillingHelper.queryInventoryAsync(mGotInventoryListener);
                }
            });
        }else{
            mBillingHelper.queryInventoryAsync(mGotInventoryListener);
        }
    }
    //決済実行
    protected void requestBilling(int request_code)
    {
        try {
            // 購入処理固有文字列作成
            // アプリ固有重複無しなので、購入ケース固有
            String last_id = social_id.substring(social_id.length()-5);
            String pay_load = PAYMENT_ID + last_id;
            mBillingHelper.launchPurchaseFlow(
                    this,
                    PRODUCT_ID,
                    request_code,
                    mPurchaseFinishedListener,
                    pay_load);
        } catch (IllegalStateException e) {
            AppConst.showLog("例外：購入処理中です。");
        }
    }
    //購入アイテムチェック
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener(){
        public void onQueryInventoryFinished(IabResult result, Inventory inventory){
            AppConst.showLog("購入済みアイテムの取得完了");
            if (mBillingHelper == null) {
                return;
            }

            //購入済み商品の取得状態判定
            if (result.isFailure()) {
                AppConst.showLog("購入済みアイテムの取得失敗");
                return;
            }
            AppConst.showLog("購入済みアイテムの取得成功");

            //購入済み商品の判定
            Purchase purchase = inventory.getPurchase(PRODUCT_ID);
            if ( purchase != null) {
                AppConst.showLog("商品を購入済みです。");
                Map<String, String> purchaseData = SavePayment(purchase);
                PaymentServerCheck(purchaseData);
            } else {
                AppConst.showError("requestBilling");
                requestBilling(11000);
            }
        }
    };
    //購入完了時の処理
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            AppConst.showLog("購入結果 result:" + result + ", purchase: " + purchase);
            // 控えナンバー(getOrderId)
            // 署名(getSignature)
            if (mBillingHelper == null) {
                return;
            }

            if (result.isFailure()) {
                AppConst.showLog("購入失敗");
                return;
            }
            AppConst.showLog("購入成功");

            //商品名チェック
            if (!purchase.getSku().equals(PRODUCT_ID)) {
                return;
            }
            AppConst.showLog("PRODUCT_ID： " + PRODUCT_ID);
            AppConst.showLog("INAPP_PURCHASE_DATA JSON： " + purchase.getOriginalJson());

            Map<String, String> purchaseData = SavePayment(purchase);
            PaymentServerCheck(purchaseData);
        }
    };
    //購入データの保存
    private Map<String, String> SavePayment(Purchase purchase){
        /// 受領データをBase64形式で変換。さらに署名より受領データの改ざんチェックが常に必要
        String receipt = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.URL_SAFE|Base64.NO_WRAP);

        // ユーザ情報を登録／チェックに使用
        Map<String, String> purchaseData = new HashMap<String, String>();
        purchaseData.put("orderId", purchase.getOrderId());
        purchaseData.put("signature", purchase.getSignature());
        purchaseData.put("token", purchase.getToken());
        purchaseData.put("receipt", receipt);
        purchaseData.put("paymentId", PAYMENT_ID);
        purchaseData.put("productId", PRODUCT_ID);

        //決済データバックアップ
        Gson gson = new Gson();
        SharedPreferences.Editor e = pref.edit();
        e.putString("PAYMENT_BACKUP", gson.toJson(purchaseData));
        e.apply();

        return purchaseData;
    }
    //購入レジューム
    private boolean ResumePayment(){
        Gson gson = new Gson();
        Map<String, String> savePurchaseData =
                            gson.fromJson(pref.getString("PAYMENT_BACKUP", null), Map.class);
        if (savePurchaseData != null){
            PaymentServerCheck(savePurchaseData);
            return true;
        }
        return false;
    }
    //購入データの確認
    private void PaymentServerCheck(final Map<String, String> purchaseData){
        final String param = "receipt=" + purchaseData.get("receipt") +
                "&signature=" + purchaseData.get("signature") +
                "&paymentId=" + purchaseData.get("paymentId") +
                "&status=2";
        final String url = AppConst.getCurrentHost() + "game/shop/callback";

        //通信を別スレッドにて実行。
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //対象URL
                    URL tmpUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection)tmpUrl.openConnection();
                    //HTTPメソッド
                    conn.setRequestMethod("POST");
                    AppConst.showLog("PaymentServerCheck: " + url);
                    AppConst.showLog("Post params: " + param);
                    //リクエストヘッダ追加
                    for (String key : extraHeaders.keySet()) {
                        conn.addRequestProperty(key, extraHeaders.get(key));
                    }
                    //Cookie追加
                    String cookies = mXCookieManager.getCookie(AppConst.getCurrentHost());
                    conn.addRequestProperty("Cookie", cookies);
                    //ユーザーエージェントの設定
                    String userAgent = pref.getString("USER-AGENT", null);
                    conn.setRequestProperty("User-Agent", userAgent);
                    //Post通信のため、OutputStreamにてPOSTデータを書き込む
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.connect();
                    //リクエストボディの書き込み
                    PrintStream ps = new PrintStream(conn.getOutputStream());
                    ps.print(param);
                    ps.close();
                    //ヘッダ保存
                    SaveHeaderData(conn.getHeaderFields());
                    //レスポンス読み込み
                    String status = conn.getHeaderField("Status");
                    if (status.equals("200")) {
                        //トークン取得
                        final String purchaseToken = purchaseData.get("token");

                        //アイテム消費
                        try {
                            // API version 3 consume; the response code is only logged, and the
                            // flow goes on whatever it is.
                            int response = mService.consumePurchase(3, getPackageName(), purchaseToken);
                            AppConst.showLog("アイテム消費 response："+ response);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        //商品情報の取得
                        try {
                            ArrayList<String> skuList = new ArrayList<String>();
                            skuList.add(purchaseData.get("productId"));
                            Bundle querySkus = new Bundle();
                            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                            Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                            //tapjoy用
                            Tapjoy.trackPurchase( responseList.get(0), null, null, null);

                            //metaps用
                            JSONObject object = new JSONObject(responseList.get(0));
                            // The price is given in millionths of the currency unit, e.g. 1200000
                            // gives 1.2.
                            double price = object.getDouble("price_amount_micros") / 1000000;
                            String currencyCode = object.getString("price_currency_code");
                            Analytics.trackPurchase(purchaseData.get("productId"), price, currencyCode);

                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //ホームページに帰還の準備
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //決済データバックアップ消去
                                Gson gson = new Gson();
                                Map<String, String> savePurchaseData = gson.fromJson(pref.getString("PAYMENT_BACKUP", null), Map.class);
                                if (savePurchaseData != null) {
                                    SharedPreferences.Editor e = pref.edit();
                                    e.remove("PAYMENT_BACKUP");
                                    e.apply();
                                }
                                //購入完了ページを読み込み
                                String endurl = AppConst.getCurrentHost() + "game/shop/buyfinish";
                                mXWalkView.load(endurl, null, extraHeaders);
                            }
                        });


                    } else {
                        // The backup is kept here, so the purchase is checked again on the next
                        // launch.
                        AppConst.showError("レシート認証エラー: " + status);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                BrowserTop();
                            }
                        });
                    }

                    conn.disconnect();
                } catch (MalformedURLException e) {
                    AppConst.showError("MalformedURLException　" + e.toString());
                } catch (ProtocolException e) {
                    AppConst.showError("ProtocolException　" + e.toString());
                } catch (IOException e) {
                    AppConst.showError("IOException　" + e.toString());
                } catch (Exception e) {
                    AppConst.showError("Exception　" + e.toString());
                }
            }
        }).start();
    }

    //データ読み込み
    public String ReadHTMLData(InputStream stream){
        String htmlStr = "";

        try {
            // ファイルを開く
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder html_data = new StringBuilder();
            // 一行ずつ読み込んでいく
            String buffer = reader.readLine();
            String lineSeparator = System.getProperty("line.separator");
            while (buffer != null) {
                html_data.append(buffer);
                html_data.append(lineSeparator);
                buffer = reader.readLine();
            }

            htmlStr = html_data.toString();

        } catch (IOException e) {
            AppConst.showError("IOException　" + e.toString());
        } catch (Exception e) {
            AppConst.showError("Exception　" + e.toString());
        }
        return htmlStr;
    }

    //ローディングの表示
    public void LoadingView(boolean show){
        // The view is looked up and given the frame animation once; later calls reuse it.
        if (loadingView == null) {
            loadingView = findViewById(R.id.loadingView);
            loadingView.setImageResource(R.drawable.animation_loading);
        }
        AnimationDrawable frameAnimation = (AnimationDrawable) loadingView.getDrawable();
        boolean playing = frameAnimation.isRunning();

        // The indicator is started only when stopped and stopped only when running, so repeated
        // calls with the same value do nothing.
        if ( show && ! playing) {
            frameAnimation.start();
            loadingView.setVisibility(View.VISIBLE);
        }else if( ! show && playing) {
            frameAnimation.stop();
            loadingView.setVisibility(View.GONE);
        }
    }

    //広告コンテンツ確認・表示前処理
    public void ADCheckContents(String placementName){
        boolean show = false;
        String adtype = "tapjoy";

        if (placementName.equals("CurrencyShop")){
            if (tjPlacementShop != null && tjPlacementShop.isContentAvailable() && tjPlacementShop.isContentReady()) show = true;
        }else if (placementName.equals("ISOfferWall")){
            if (is_offerwall_available) {
                show = true;
                adtype = "iron";
            }
        }else if (placementName.equals(current_admMovie)){
            if (admMovie.isLoaded()) show = true;
        }else {
            //未読み込み
            loadRewardedVideoAd(placementName);
        }

        if(show) mXWalkView.load("javascript:" + adtype +"." + placementName + "Show();", null);
    }
    //広告コンテンツの表示
    public void ADShowContents(String placementName) {
        String adtype = "tapjoy";

        if (placementName.equals("CurrencyShop")) {
            if (tjPlacementShop != null && tjPlacementShop.isContentAvailable() && tjPlacementShop.isContentReady())
                tjPlacementShop.showContent();
        } else if (placementName.equals("ISOfferWall")) {
            if (is_offerwall_available) {
                adtype = "iron";
                IronSource.showOfferwall();
            }
        } else if (placementName.equals(current_admMovie)) {
            if (admMovie.isLoaded()) admMovie.show();
        }

        mXWalkView.load("javascript:" + adtype + ".hide();", null);
    }

    //Tapjoy
    void connectToTapjoy() {
        // Connects with no extra flags; the listener forwards both outcomes to this activity's
        // methods.
        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();

        Tapjoy.setGcmSender("YOUR_GCM_SENDER_ID");
        Tapjoy.connect(getApplicationContext(), AppConst.TAPJOY_SDK_KEY, connectFlags, new TJConnectListener() {
                    @Override
                    public void onConnectSuccess(){
                        MainActivity.this.onConnectSuccess();
                    }

                    @Override
                    public void onConnectFailure(){
                        MainActivity.this.onConnectFailure();
                    }
                }
        );
    }
    // Function that is called when TapjoyConnect finishes connecting
    public void onConnectSuccess(){
        AppConst.showLog("Tapjoy SDK connected");
        if (social_id != null ) Tapjoy.setUserID(social_id); //IDセット
        Tapjoy.setActivity(this);//Tapjoyにアクティビティを設定

        TapjoyGetPlacement();
    }
    // Function that is called when TapjoyConnect fails to connect
    public void onConnectFailure(){
        AppConst.showError("Tapjoy SDK connect fail");
    }
    //プレースメント読み込み
    void TapjoyGetPlacement(){
        AppConst.showLog("--- Get Placement --");

        tjPlacementShop = Tapjoy.getPlacement("CurrencyShop", this);
        tjPlacementShop.requestContent();
    }
    //TJPlacementListener
    @Override
    public void onRequestSuccess(TJPlacement placement) {
        AppConst.showLog("onRequestSuccess for placement " + placement.getName());
    }
    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
        AppConst.showError("onRequestFailure for placement " + placement.getName() + " -- error: " + error.message);
    }
    @Override
    public void onContentReady(TJPlacement placement) {
        AppConst.showLog("onContentReady for placement " + placement.getName());
    }
    @Override
    public void onContentShow(TJPlacement placement) {
        AppConst.showLog("onContentShow for placement " + placement.getName());
    }
    @Override
    public void onContentDismiss(TJPlacement placement) {
        AppConst.showLog("onContentDismiss for placement " + placement.getName());
        // プレースメントを再取得
        placement.requestContent();
    }
    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        // 購入リクエストを受けた場合には、ユーザーの購入処理を実行
        // 購入処理が終了したら request.completed() を呼び出し
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        request.completed();
    }
    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        // リワードリクエストを受けた場合には、ユーザーへのリワード付与処理を実行
        // リワード付与処理が終了したら request.completed() を呼び出し
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        request.completed();
    }

    //Iron Source
    void connectIronSource(){
        IronSource.setOfferwallListener(new OfferwallListener() {
            @Override
            public void onOfferwallAvailable(boolean isAvailable) {
                is_offerwall_available = isAvailable;
                AppConst.showLog( "ironSource: onOfferwallAvailable " + is_offerwall_available );
            }
            @Override
            public void onOfferwallOpened() {
                AppConst.showLog( "ironSource: onOfferwallOpened" );
            }
            @Override
            public void onOfferwallShowFailed(IronSourceError ironSourceError) {
                AppConst.showError( ironSourceError.getErrorMessage() );
            }
            @Override
            public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
                AppConst.showLog( "ironSource: onOfferwallAdCredited credits=" + credits + " totalCredits=" + totalCredits + " totalCreditsFlag=" + totalCreditsFlag );
                return false;
            }
            @Override
            public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError) {
                AppConst.showError( ironSourceError.getErrorMessage() );
            }
            @Override
            public void onOfferwallClosed() {
                AppConst.showLog( "ironSource: onOfferwallClosed" );
            }
        });

        if (social_id != null ) {
            IronSource.setUserId(social_id);
            IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.OFFERWALL);
        }
    }

    //admob動画の読み込み
    private void loadRewardedVideoAd(String placementName) {
        // A load starts unless this placement is already loaded. The name is recorded before
        // loading so the load callbacks and ADCheckContents know which placement is pending. Only
        // "InsufficientHp" and "InsufficientTicket" have ad units; any other name is recorded
        // without a request, and later checks for it go to the isLoaded branch and show nothing.
        if (! current_admMovie.equals(placementName) || ! admMovie.isLoaded()) {
            current_admMovie = placementName;
            AppConst.showLog("startLoad RewardedVideoAd: " + current_admMovie);

            AdRequest request = new AdRequest.Builder().build();
            if (placementName.equals("InsufficientHp")){
                admMovie.loadAd(AppConst.ADMOB_UNIT_ID_HP, request);
            }else if (placementName.equals("InsufficientTicket")){
                admMovie.loadAd(AppConst.ADMOB_UNIT_ID_TICKET, request);
            }
        }
    }
    //admob報酬
    void AdmobGetRewards(String type) {
        // Builds a call such as "javascript:admob.getCoins(5)" from reward type "Coins" and
        // gameEventid "5"; the ID is inserted without quotes, and before any show command it is
        // null, which gives "(null)".
        String javascript = "javascript:admob.get" + type + "(" + gameEventid + ")";
        AppConst.showLog( javascript );
        AppConst.showLog( current_admMovie );
        mXWalkView.load(javascript, null);
    }
    // RewardedVideoAdListener
    @Override
    public void onRewardedVideoAdLoaded() {
        AppConst.showLog("onRewardedVideoAdLoaded");
        // A video is shown automatically only if the page's last check was for this placement,
        // using the same "tapjoy." prefix ADCheckContents uses for AdMob placements.
        if (current_placement.equals(current_admMovie))
           mXWalkView.load("javascript:tapjoy." + current_admMovie +"Show();", null);
    }
    @Override
    public void onRewardedVideoAdOpened() {
        AppConst.showLog("onRewardedVideoAdOpened");
    }
    @Override
    public void onRewardedVideoStarted() {
        AppConst.showLog("onRewardedVideoStarted");
        // Game sounds are paused while the video plays; onRewarded or onRewardedVideoAdClosed
        // resumes them.
        PauseSound();
    }
    @Override
    public void onRewarded(RewardItem reward) {
        AppConst.showLog("onRewarded! currency: " + reward.getType() + "  amount: " + reward.getAmount());
        // The reward goes to the page first, then the name is cleared so the next check loads a
        // new video.
        AdmobGetRewards(reward.getType());
        current_admMovie = "";
        ResumeSound();
    }
    @Override
    public void onRewardedVideoAdLeftApplication() {
        AppConst.showLog("onRewardedVideoAdLeftApplication");
    }
    @Override
    public void onRewardedVideoAdClosed() {
        AppConst.showLog("onRewardedVideoAdClosed");
        current_admMovie = "";
        ResumeSound();
    }
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        AppConst.showLog("onRewardedVideoAdFailedToLoad: " + errorCode);
        // Clearing the name lets the next check for this placement start a new load.
        current_admMovie = "";
    }

    //metaps Analytics
    private void SubmitUserEvents(String category, String name, String value) {
        // An empty value sends the event without a number; otherwise the value must be an integer
        // string. From "metaps,UserEvents,cat,name,3" this sends category "cat", name "name" and
        // 3.
        if (! value.isEmpty() ) {
            Analytics.trackEvent(category, name, Integer.parseInt(value));
        }else{
            Analytics.trackEvent(category, name);
        }
    }
    private void SubmitConsumptionEvents(String category, String name, String value) {
        int valueNum = 0;
        // An empty value is sent as 0; any other value must be an integer string.
        if (! value.isEmpty() ) valueNum = Integer.parseInt(value);
        Analytics.trackSpend(category, name, valueNum);
    }
    /**
     * Value comes first and key second; the bridge passes params[2] as the value and params[3] as
     * the key, and onCreate sends an empty value under "Terminal language".
     */
    private void SubmitAttribute(String value, String key) {
        Analytics.setAttribute(key, value);
    }

    //ページ操作を行うボタン
    private void Debug_ChangeHostURL() {
        // The first button is found by its resource name and handed to AppConst.changeCurrentHost.
        int resId = getResources().getIdentifier("button1", "id", getPackageName());
        Button btn = findViewById(resId);
        AppConst.changeCurrentHost(btn);
    }
    private void Debug_BrowserBack(){
        // Moves back one history step, and only when one exists.
        if (mXWalkView.getNavigationHistory().canGoBack()) {
            mXWalkView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
        }
    }
    private void Debug_BrowserForward(){
        // Moves forward one history step, and only when one exists.
        if (mXWalkView.getNavigationHistory().canGoForward()) {
            mXWalkView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.FORWARD, 1);
        }
    }
    private void Debug_BrowserReload() {
        mXWalkView.reload(0);
    }

    /**
     * Ties page loading to the loading indicator, the error dialog, the app-api and external-url
     * bridge and the native fetching of host pages.
     */
    class MyResourceClient extends XWalkResourceClient {
        MyResourceClient(XWalkView view) {
            super(view);
        }
        @Override
        public void onLoadStarted(XWalkView view, String url) {
            // Uses the same filter as shouldInterceptLoadRequest: pages from the current host
            // outside /assets/.
            if( url.contains(AppConst.getCurrentHost()) && !url.contains("/assets/") ) LoadingView(true);
            super.onLoadStarted(view, url);
        }
        @Override
        public void onLoadFinished(XWalkView view, String url) {
            if( url.contains(AppConst.getCurrentHost()) && !url.contains("/assets/") ) LoadingView(false);
            super.onLoadFinished(view, url);
        }
        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, final String description, final String url) {
            // The indicator is hidden for every error, but the dialog appears only for ordinary
            // page URLs, not bridge or external-url navigations. It cannot be cancelled, so the
            // user must choose: "タイトル" loads the top page and "リトライ" loads the failed URL again
            // with the shared headers.
            LoadingView(false);

            //ページ再読み込み
            if (!url.contains("app-api://") && !url.contains("external-url://")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("通信エラー")
                        .setMessage("通信に失敗しました。\n少し時間を置いてから通信環境の良い場所で「リトライ」をするか、「タイトル」に戻ってください。")
                        .setCancelable(false)
                        .setPositiveButton("タイトル", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                BrowserTop();
                            }
                        })
                        .setNegativeButton("リトライ", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mXWalkView.load(url, null, extraHeaders);
                            }
                        }).show();
            }
        }

        /**
         * URLへのアクセスはここにくる。true を返すとアプリ側で処理しURLは読み込まない。false ではそのまま読み込む
         */
        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            AppConst.showLog("shouldOverrideUrlLoading: " + url);
            boolean flag = true;
            // Cleared on every navigation so an earlier check cannot trigger an AdMob video show
            // after the page has moved on.
            current_placement = "";

            // app-api　プロトコルの検知
            if (url.contains("app-api://")) {
                //URLエンコード解析
                String paramStr = url;
                try {
                    // 日本語など1バイト以上の文字は%エンコードされる
                    paramStr = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String param = paramStr.substring("app-api://".length());
                AppConst.showLog( "アプリ連携： " + param);

                //文字列割分け
                final String[] params = param.split(",", 0);

                // メインスレッドで実行
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (params[0]) {
                            case "payment":
                                //決済時にホームページに帰還しないためにブラウザバック
                                if (mXWalkView.getNavigationHistory().canGoBack()) {
                                    mXWalkView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
                                }
                                // params[1] is the product ID and params[2] the payment ID.
                                StartPayment(params[1], params[2]);
                                break;
                            case "bgm":
                                String filename = null;
                                // Stop commands may have only two parts, so the file name is
                                // optional.
                                if ( params.length >= 3 ) filename = params[2];
                                BGMControll(params[1], filename);
                                break;
                            case "voice":
                                String filevoice = null;
                                if ( params.length >= 3 ) filevoice = params[2];
                                VoiceControll(params[1], filevoice);
                                break;
                            case "tapjoy":
                            case "iron":
                                // Both ad prefixes are handled the same way; which SDK serves a
                                // placement depends only on its name.
                                if (params[1].equals("check")) {
                                    current_placement = params[2];
                                    ADCheckContents(params[2]);//[0]ad, [1]check/show, [2]placement名
                                } else if (params[1].equals("show")) {
                                    // The optional fourth part becomes the event ID later passed
                                    // to the AdMob reward call.
                                    if ( params.length > 3) gameEventid = params[3];
                                    else gameEventid = "0";
                                    ADShowContents(params[2]);//[0]ad, [1]check/show, [2]placement名
                                }
                                break;
                            case "metaps":
                                if (params[1].equals("UserEvents")) {
                                    String value = "";
                                    // UserEvents takes an optional fifth part, while
                                    // ConsumptionEvents reads params[4] directly and so needs all
                                    // five parts.
                                    if (params.length > 4) value = params[4];
                                    SubmitUserEvents(params[2], params[3], value);
                                } else if (params[1].equals("ConsumptionEvents")) {
                                    SubmitConsumptionEvents(params[2], params[3], params[4]);
                                } else if (params[1].equals("Attribute")) {
                                    SubmitAttribute(params[2], params[3]);
                                }
                                break;
                        }

                    }
                });
            } else if(url.contains("external-url://")){
                // external-url　プロトコルの検知 /*<a href="external-url://https://www.google.com">Googleで検索</a>*/
                String paramStr = url.substring("external-url://".length());
                try {
                    //Chromeで開く
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paramStr));
                    intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //新しいタスクを作成する
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    //ブラウザで開く
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paramStr));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //新しいタスクを作成する
                    startActivity(intent);
                }
            }else{
                // Any other URL loads normally in the view.
                flag = false;
            }


            return flag;
        }
        @Override
        public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
            WebResourceResponse ret = null;
            if( url.contains(AppConst.getCurrentHost()) && !url.contains("/assets/") ) {
                try {
                    //対象URL
                    URL tmpUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) tmpUrl.openConnection();
                    AppConst.showLog("shouldInterceptLoadRequest 2: " + url);
                    //リクエストヘッダ追加
                    for (String key : extraHeaders.keySet()) {
                        conn.addRequestProperty(key, extraHeaders.get(key));
                    }
                    //Cookie追加
                    String cookies = mXCookieManager.getCookie(AppConst.getCurrentHost());
                    conn.addRequestProperty("Cookie", cookies);
                    AppConst.showLog("Cookieを追加");
                    //ユーザーエージェントの設定
                    String userAgent = pref.getString("USER-AGENT", null);
                    conn.setRequestProperty("User-Agent", userAgent);
                    //通信開始
                    conn.connect();
                    //ヘッダ保存
                    SaveHeaderData(conn.getHeaderFields());

                    ret = new WebResourceResponse("text/html", conn.getContentEncoding(), conn.getInputStream());
                }catch (IOException e) {
                    e.printStackTrace();
                }

                // Posted with runOnUiThread because LoadingView changes views; it runs whether or
                // not the fetch succeeded.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView(false);
                    }
                });
            }
            return ret;
        }
    }
}
