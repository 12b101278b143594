/*
 * Each test gets a fresh RSA key pair and an IabHelper built on its public key and set up against
 * the billing service. One purchase flow is already open, with request code 42 and product gem100.
 * The tests feed handleActivityResult directly and read the listener's last result and purchase
 * from the fields it writes.
 */
package info.zenberex.fwe.MeruhenEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import info.zenberex.fwe.MeruhenEn.util.IabHelper;
import info.zenberex.fwe.MeruhenEn.util.IabResult;
import info.zenberex.fwe.MeruhenEn.util.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/** The billing rules that purchases and saved purchases rest on, with a key pair of the test's own. */
public class IabHelperTest extends AppTest {
    KeyPair keys;
    Activity act;
    IabHelper helper;
    IabResult result;
    Purchase purchase;
    final IabHelper.OnIabPurchaseFinishedListener listener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult r, Purchase p) {
            result = r;
            purchase = p;
        }
    };

    @Before
    public void setUpHelper() throws Exception {
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        act = Robolectric.setupActivity(Activity.class);
        helper = new IabHelper(act, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult r) {
                result = r;
            }
        });
        // Lets the service bind complete, so the setup listener has run before the assertion.
        idle(10);
        assertTrue(result.isSuccess());
        helper.launchPurchaseFlow(act, "gem100", 42, listener, "pay7");
    }

    /**
     * The signature always covers PurchaseTest.PURCHASE, whatever purchaseJson is, so any other
     * JSON fails verification.
     */
    Intent paid(String purchaseJson) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(PurchaseTest.PURCHASE.getBytes("UTF-8"));
        return new Intent().putExtra("INAPP_PURCHASE_DATA", purchaseJson)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signature.sign(), Base64.DEFAULT));
    }

    @Test
    public void signedPurchasePassesAndAChangedOneFails() throws Exception {
        assertTrue(helper.handleActivityResult(42, Activity.RESULT_OK, paid(PurchaseTest.PURCHASE)));
        assertTrue(result.isSuccess());
        assertEquals("tok1", purchase.getToken());
        helper.launchPurchaseFlow(act, "gem100", 42, listener, "pay7");
        // The new flow opens because the previous result closed the first one. gem999 data
        // carrying the gem100 signature must come back as a verification failure with no purchase.
        helper.handleActivityResult(42, Activity.RESULT_OK, paid(PurchaseTest.PURCHASE.replace("gem100", "gem999")));
        assertTrue(result.isFailure());
        assertNull(purchase);
    }

    @Test
    public void anotherRequestCodeIsNotHandled() throws Exception {
        // 43 does not match the open flow's 42, so false comes back and result still holds the
        // setup success.
        assertFalse(helper.handleActivityResult(43, Activity.RESULT_OK, paid(PurchaseTest.PURCHASE)));
        assertTrue(result.isSuccess());
    }

    @Test
    public void cancelledPurchaseAnswersFailure() {
        // RESULT_CANCELED maps to user cancel (1) before data is read, so null data is fine.
        assertTrue(helper.handleActivityResult(42, Activity.RESULT_CANCELED, null));
        assertTrue(result.isFailure());
    }

    @Test
    public void secondFlowWhileOneIsOpenThrows() {
        assertThrows(IllegalStateException.class, new org.junit.function.ThrowingRunnable() {
            @Override
            public void run() {
                // The flow opened in setUpHelper is still open, so this call throws.
                helper.launchPurchaseFlow(act, "gem100", 42, listener, "pay7");
            }
        });
    }
}
