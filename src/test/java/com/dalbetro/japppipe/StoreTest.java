/*
 * Tests ADGoogleStore against StandInBillingService, which the application shadow hands out for
 * the billing bind intent, covering binding, product queries, purchases and restores. The store's
 * native callbacks are overridden to append to the engine list, which each test compares with the
 * expected entries in order. A fresh 1024-bit RSA pair per test gives the store its app key from
 * the public half, while sign() signs data with the private half, so data signed here checks out
 * and a mismatched signature does not. store() idles until the service connects;
 * unconnectedStore() does not, for requests made before connecting.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.StandInBillingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
    /**
     * The controller is kept so a test can pause, stop and destroy the activity.
     */
    private final ActivityController<EngineActivity> controller = Robolectric.buildActivity(EngineActivity.class).setup();
    private final EngineActivity activity = controller.get();
    private final List<String> engine = new ArrayList<String>();
    private StandInBillingService billing;
    private KeyPair keys;

    @Before
    public void setUp() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        billing = new StandInBillingService(activity);
        billing.addProduct("coins", "€0.99");
        billing.addProduct("gems", "€1.99");
    }

    private void host(StandInBillingService service)
    {
        // Binding reaches the given service only for an intent like this one, with this action and
        // package.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), service);
    }

    private ADGoogleStore store()
    {
        ADGoogleStore store = unconnectedStore();
        // Idling the main looper delivers the service connection, so requests made after this run
        // connected.
        shadowOf(Looper.getMainLooper()).idle();
        return store;
    }

    /** A store whose service has not connected yet. */
    private ADGoogleStore unconnectedStore()
    {
        ADGoogleStore store = new ADGoogleStore() {
            @Override public void nativeGoogleStoreProductRequestDidFail(long d) { engine.add("products failed"); }
            @Override public void nativeGoogleStoreDidReceiveProducts(long d, String[] ids) { engine.add("products " + Arrays.toString(ids)); }
            @Override public void nativeGoogleStoreDidReceiveProductsPrices(long d, String[] ids, String[] prices) {
                engine.add("prices " + Arrays.toString(ids) + " " + Arrays.toString(prices));
            }
            @Override public void nativeGoogleStorePurchaseDidFail(long d) { engine.add("purchase failed"); }
            @Override public void nativeGoogleStoreDidCancelPurchase(long d, String id) { engine.add("cancelled " + id); }
            @Override public void nativeGoogleStoreDidCompletePurchase(long d, String id) { engine.add("completed " + id); }
            @Override public void nativeGoogleStoreRestorePurchasesDidFail(long d) { engine.add("restore failed"); }
            @Override public void nativeGoogleStoreDidRestorePurchase(long d, String id) { engine.add("restored " + id); }
            @Override public void nativeGoogleStoreDidCompleteRestorePurchases(long d) { engine.add("restore done"); }
        };
        store.setDeputy(1);
        // The key uses Base64 default flags, which may add line breaks, while signatures use
        // NO_WRAP.
        store.setAppKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
        return store;
    }

    private String sign(String data) throws Exception
    {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Test
    public void bindsAndFailsFastWithoutBillingSupport()
    {
        host(billing);
        ADGoogleStore store = unconnectedStore();
        // Made before the connection is delivered, this request fails; the one after idling
        // returns the product.
        store.requestProductData("coins");
        shadowOf(Looper.getMainLooper()).idle();
        store.requestProductData("coins");
        controller.pause().stop().destroy();
        // Destroying the activity unbinds the service, which shows up as an unbound connection.
        assertTrue(shadowOf(activity.getApplication()).getUnboundServiceConnections().size() > 0);

        // With isBillingSupported answering 3, a connected store fails the request at once.
        host(new StandInBillingService(activity) {
            @Override public int isBillingSupported(int apiVersion, String packageName, String type) { return 3; }
        });
        // A fresh activity is set up after the first was destroyed, before the next store is made.
        Robolectric.buildActivity(EngineActivity.class).setup();
        store().requestProductData("coins");

        assertEquals(Arrays.asList("products failed", "products [coins]", "products failed"), engine);
    }

    @Test
    public void reportsProductsWithPricesAndFailures()
    {
        host(billing);
        ADGoogleStore store = store();
        // A list request gives ids and prices for the known products only, and the unknown id is
        // dropped.
        store.requestProductsData(new ArrayList<String>(Arrays.asList("coins", "gems", "unknown")));
        // A single-product request reports only the id, with no price.
        store.requestProductData("gems");
        // The service takes at most 20 products a request.
        store.requestProductsData(new ArrayList<String>(Collections.nCopies(21, "coins")));
        // A single unknown id gives an empty product list, not a failure.
        store.requestProductData("unknown");

        assertEquals(Arrays.asList("prices [coins, gems] [€0.99, €1.99]", "products [gems]", "products failed", "products []"), engine);
    }

    /** Buys the product and returns what the purchase screen answers, as the host hands it back. */
    private Intent buy(ADGoogleStore store, String product)
    {
        store.purchaseProduct(product);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The purchase goes out as an IntentSender request with code 6001, which the later results
        // must carry.
        assertEquals(6001, request.requestCode);
        request.send();
        Intent screen = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The purchase screen is built from the started intent, and its result is handed back to
        // the activity under the same code.
        Activity purchase = Robolectric.buildActivity(StandInBillingService.PurchaseScreen.class, screen).setup().get();
        activity.onActivityResult(request.requestCode, shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent());
        return screen;
    }

    @Test
    public void purchasesAreUnpaidUntilPaidAndThenCheckedAndOwned() throws Exception
    {
        host(billing);
        ADGoogleStore store = store();
        buy(store, "coins");
        // The first buy, made before payWith, fails; once payWith has the private key the buy
        // completes. Buying the owned product again completes without answering a screen, and an
        // unknown product fails.
        billing.payWith(keys.getPrivate());
        buy(store, "coins");
        store.purchaseProduct("coins");
        store.purchaseProduct("unknown");
        assertEquals(Arrays.asList("purchase failed", "completed coins", "completed coins", "purchase failed"), engine);

        // Results that the test makes itself: refunded, badly signed, for another purchase.
        engine.clear();
        billing.payWith(null);
        String payload = buy(store, "gems").getStringExtra("developerPayload");
        String refunded = new JSONObject().put("productId", "gems").put("developerPayload", payload).put("purchaseState", 1).toString();
        String other = new JSONObject().put("productId", "gems").put("developerPayload", "other").put("purchaseState", 0).toString();
        // This signature was made over other text, so it does not match the data it travels with.
        Intent badlySigned = new Intent().putExtra("INAPP_PURCHASE_DATA", refunded).putExtra("INAPP_DATA_SIGNATURE", sign(other));
        activity.onActivityResult(6001, Activity.RESULT_OK, badlySigned);
        // Signed correctly, but carrying a payload other than the purchase's own.
        activity.onActivityResult(6001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", other).putExtra("INAPP_DATA_SIGNATURE", sign(other)));
        // Of the five results from the gems buy onward, only three add entries; the refunded data,
        // signed correctly, is reported as a cancellation once though it arrives twice.
        activity.onActivityResult(6001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", refunded).putExtra("INAPP_DATA_SIGNATURE", sign(refunded)));
        activity.onActivityResult(6001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", refunded).putExtra("INAPP_DATA_SIGNATURE", sign(refunded)));

        assertEquals(Arrays.asList("purchase failed", "purchase failed", "cancelled gems"), engine);
    }

    @Test
    public void restoresOnlyItemsWhoseSignedDataNamesThem() throws Exception
    {
        host(billing);
        // Restoring before the connection is delivered fails.
        unconnectedStore().restorePurchases();
        String coins = new JSONObject().put("productId", "coins").put("purchaseState", 0).toString();
        // Only coins restores: the gems item carries data that names coins, and the hats data is
        // signed over other text.
        billing.setOwned("coins", coins, sign(coins));
        billing.setOwned("gems", coins, sign(coins));
        billing.setOwned("hats", "{\"productId\":\"hats\"}", sign(coins));
        store().restorePurchases();

        assertEquals(Arrays.asList("restore failed", "restored coins", "restore done"), engine);
    }
}
