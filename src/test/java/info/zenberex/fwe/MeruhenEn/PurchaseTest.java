/*
 * Tests the purchase path against the game server and the billing object. It covers a new purchase
 * started from the page, and a purchase backup in the user_pref preferences that the app finds at
 * start. PURCHASE is the purchase JSON that IabHelperTest shares.
 */
package info.zenberex.fwe.MeruhenEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Purchase, and a saved purchase checked again at start. */
public class PurchaseTest extends AppTest {
    static final String PURCHASE = "{\"orderId\":\"o1\",\"productId\":\"gem100\",\"purchaseToken\":\"tok1\"}";

    SharedPreferences pref() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_pref", Context.MODE_PRIVATE);
    }

    void backup(String purchaseJson) {
        // The backup's receipt is the purchase JSON as URL-safe Base64 on one line, stored with
        // the signature string c2ln, payment id pay7, product gem100 and token tok1.
        String receipt = Base64.encodeToString(purchaseJson.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        pref().edit().putString("PAYMENT_BACKUP", "{\"receipt\":\"" + receipt + "\",\"signature\":\"c2ln\","
                + "\"paymentId\":\"pay7\",\"productId\":\"gem100\",\"token\":\"tok1\"}").apply();
    }

    @Test
    public void paymentReachesTheBuyIntentAndAnUnsignedPurchaseIsRefused() throws Exception {
        start();
        String socialId = pref().getString("X-Open-Social-Id", null);
        page("app-api://payment,gem100,pay7");
        // The buy intent's extra data must be the payment id followed by the last five characters
        // of the saved X-Open-Social-Id; for an id ending in 12345 it is pay712345.
        waitForLog("BillingStandIn", "getBuyIntent gem100 pay7" + socialId.substring(socialId.length() - 5), 1);
        // The purchase screen must start with request code 11000, and that code is what gets fed
        // back to onActivityResult.
        assertEquals(11000, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        activity.onActivityResult(11000, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", PURCHASE)
                .putExtra("INAPP_DATA_SIGNATURE", "c2ln"));
        // After this wait, the result must have reached the view (-1 is RESULT_OK) and the
        // purchase must be refused. 購入失敗 is logged, nothing is posted to the shop callback, and no
        // backup is left.
        idle(200);
        assertTrue(logs("XWalkView").contains("onActivityResult 11000 -1"));
        assertTrue(logs("AppConst").contains("購入失敗"));
        assertEquals(0, count(server.requests, "POST /game/shop/callback"));
        assertNull(pref().getString("PAYMENT_BACKUP", null));
    }

    @Test
    public void savedPurchaseIsCheckedConsumedTrackedAndFinished() throws Exception {
        backup(PURCHASE);
        billing.own(PURCHASE, "c2ln");
        // 990000 micros is 0.99, which the purchase tracking must report together with USD.
        billing.addSkuDetails("gem100", "{\"productId\":\"gem100\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitForLog("XWalkView", "loaded " + HOST + "game/shop/buyfinish", 1);
        // The fourth request must be the shop callback POST, carrying the signature, payment id
        // and status 2. The shop finish page then loads instead of the top page.
        assertTrue(server.requests.get(3).startsWith("POST /game/shop/callback"));
        assertTrue(server.requests.get(3).endsWith("&signature=c2ln&paymentId=pay7&status=2"));
        assertTrue(logs("BillingStandIn").contains("consumePurchase tok1"));
        assertTrue(logs("Metaps").contains("trackPurchase gem100 0.99 USD"));
        assertEquals(0, count(server.requests, "GET /game/top/index"));
        assertNull(pref().getString("PAYMENT_BACKUP", null));
    }

    @Test
    public void refusedReceiptLoadsTheTopPageAndKeepsTheBackup() throws Exception {
        // This receipt has no order id or token. The callback must be posted once, nothing
        // consumed and the backup kept, while start still waits for the top page.
        backup("{\"productId\":\"gem100\"}");
        start();
        assertEquals(1, count(server.requests, "POST /game/shop/callback"));
        assertEquals(0, count(logs("BillingStandIn"), "consumePurchase"));
        assertNotNull(pref().getString("PAYMENT_BACKUP", null));
    }
}
