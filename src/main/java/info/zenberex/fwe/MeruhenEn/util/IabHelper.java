/*
 * Setup binds to the billing service in the com.android.vending package and reports whether in-app
 * billing version 3 is supported. The bound service is then shared by the inventory query, which
 * runs on its own thread and answers on the main looper, and by the purchase flow.
 * launchPurchaseFlow records one open flow, with its request code and listener, and
 * handleActivityResult, fed from the activity's result, closes it; only one flow can be open at a
 * time. Both paths run purchase data through verifyPurchase before building any Purchase, and
 * dispose unbinds and forgets the service and any open flow.
 */
package info.zenberex.fwe.MeruhenEn.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import info.zenberex.fwe.MeruhenEn.AppConst;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing (API 3) through the bound IInAppBillingService. Every purchase, owned or new,
 * must carry a signature that the public key handed to the constructor verifies, or it is a
 * failure.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own codes are negative, so they never equal BILLING_RESPONSE_RESULT_OK and
     * always read as failures.
     */
    public static final int IABHELPER_ERROR = -1000;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;

    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so inventory results reach their listener on the main thread
     * whichever thread started the query.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected, and null again after a disconnect or dispose. Calls made
     * while it is null throw inside their try blocks and come back as IABHELPER_ERROR.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    // The open purchase flow: its listener is null when none is open.
    private OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Only meaningful while mPurchaseListener is set, since handleActivityResult compares against
     * it.
     */
    private int mRequestCode;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * If the bind is refused, the listener is answered at once on this thread; otherwise it is
     * answered from onServiceConnected with the isBillingSupported result.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Stays BILLING_UNAVAILABLE (3) when the binder gives no interface or
                // isBillingSupported throws, so setup fails in both cases.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    AppConst.showError("isBillingSupported: " + e);
                }
                listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not unbind a connection that never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    //購入済みアイテムの取得（別スレッドで実行し、メインスレッドで応答）
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt(RESPONSE_CODE);
                    result = new IabResult(response, "Inventory");
                    ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // The loop only runs on an OK response; any other code becomes the result,
                    // with an empty inventory.
                    for (int i = 0; response == BILLING_RESPONSE_RESULT_OK && i < dataList.size(); i++) {
                        if (!verifyPurchase(dataList.get(i), signatureList.get(i))) {
                            // Stops at the first bad signature: purchases before it stay in the
                            // inventory, but the result is a failure (-1003).
                            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
                            break;
                        }
                        // Purchase parses the JSON, and a parse error lands in the catch below,
                        // replacing the result with IABHELPER_ERROR.
                        inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
                    }
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_ERROR, "Inventory query failed: " + e);
                }
                // Copied into a final local because the posted anonymous Runnable can only capture
                // final values.
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    //購入画面の起動。結果は handleActivityResult に届く
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // A second call before the first flow's result is handled fails here and leaves the open
        // flow untouched.
        if (mPurchaseListener != null) {
            throw new IllegalStateException("Another purchase flow is open");
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            // A refused buy intent answers the listener at once and leaves no flow open.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Recorded before the purchase screen starts, because its result arrives later through
            // handleActivityResult.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Clears the flow recorded just above if starting the purchase screen threw, so a new
            // flow can be launched.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Purchase flow failed: " + e), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that belong to no open flow return false and change nothing, leaving the caller
        // to handle them.
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The flow is closed before the listener runs, so the listener may launch the next flow
        // straight away.
        mPurchaseListener = null;
        // Any result code but RESULT_OK counts as a user cancel (1). An OK result without data is
        // an error (-1000), and OK data with no RESPONSE_CODE is taken as OK (0).
        int response = resultCode != Activity.RESULT_OK ? BILLING_RESPONSE_RESULT_USER_CANCELED
                : data == null ? IABHELPER_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        Purchase purchase = null;
        IabResult result = new IabResult(response, "Purchase not completed");
        if (response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // The signature must verify over the exact purchase string received; only then is
                // a Purchase returned.
                if (verifyPurchase(purchaseData, signature)) {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(response, "Purchase successful");
                } else {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
                }
            } catch (Exception e) {
                // Reached when verified data is not valid JSON, because the Purchase constructor
                // throws JSONException.
                result = new IabResult(IABHELPER_ERROR, "Bad purchase data: " + e);
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void dispose() {
        // Unbinds only when a bind was made, but clears the fields either way. Afterwards queries
        // and flows fail with IABHELPER_ERROR, and handleActivityResult returns false.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    //署名の検証（SHA1withRSA、Base64のX.509公開鍵）
    private boolean verifyPurchase(String purchaseData, String signature) {
        // The key is decoded from mSignatureBase64 on every call. Any failure, such as a null or
        // non-Base64 signature or a bad key, is logged and read as not verified.
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The check covers the UTF-8 bytes of the string exactly as received, so changing any
            // character, such as the product id, makes verify false.
            sig.update(purchaseData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            AppConst.showError("署名の検証に失敗: " + e);
            return false;
        }
    }
}
