/*
 * Stand-in for Google Play's billing service, which cannot be had here: an in-process service
 * that answers unpaid. It supports "inapp" items at API version 3 and up, sells the catalogue
 * that addProduct gives it, and its purchase screen (PurchaseScreen) returns a cancelled result.
 * Only a test's own call pays: payWith hands it the key that signs the purchase data, and a paid
 * purchase is then owned. setOwned makes an item owned with the data and signature given.
 * The host binds it; under Robolectric, ShadowApplication.setComponentNameAndServiceForBindServiceForIntent.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub
{
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    /** Most items one getSkuDetails call may ask for. */
    private static final int MAX_SKUS_PER_REQUEST = 20;

    private static StandInBillingService _current;

    private final Context _context;
    private final Map<String, String> _prices = new LinkedHashMap<String, String>();
    /** Owned item to its purchase data and signature. */
    private final Map<String, String[]> _owned = new LinkedHashMap<String, String[]>();
    private PrivateKey _paymentKey;

    public StandInBillingService(Context context)
    {
        _context = context;
        _current = this;
    }

    public void addProduct(String productId, String price)
    {
        _prices.put(productId, price);
    }

    public void setOwned(String productId, String purchaseData, String signature)
    {
        _owned.put(productId, new String[] { purchaseData, signature });
    }

    public void payWith(PrivateKey key)
    {
        _paymentKey = key;
    }

    private static boolean supported(int apiVersion, String type)
    {
        return apiVersion >= 3 && "inapp".equals(type);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        // Only "inapp" at API version 3 and up answers OK here, and packageName is ignored; Google
        // Play can also answer OK for "subs".
        return supported(apiVersion, type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        Bundle result = new Bundle();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (!supported(apiVersion, type))
        {
            result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        }
        else if (skus == null || skus.size() > MAX_SKUS_PER_REQUEST)
        {
            result.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
        }
        else
        {
            ArrayList<String> details = new ArrayList<String>();
            try
            {
                for (String sku : skus)
                {
                    if (_prices.containsKey(sku))
                    {
                        // Each detail here holds only productId, type and price, where Google
                        // Play's entries also carry fields such as title, description,
                        // price_amount_micros and price_currency_code.
                        details.add(new JSONObject().put("productId", sku).put("type", type).put("price", _prices.get(sku)).toString());
                    }
                }
            }
            catch (JSONException e)
            {
                throw new IllegalStateException(e);
            }
            result.putInt("RESPONSE_CODE", OK);
            result.putStringArrayList("DETAILS_LIST", details);
        }
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle result = new Bundle();
        if (!supported(apiVersion, type))
        {
            result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        }
        else if (!_prices.containsKey(sku))
        {
            result.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
        }
        else if (_owned.containsKey(sku))
        {
            result.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        }
        else
        {
            Intent screen = new Intent(_context, PurchaseScreen.class)
                    .putExtra("productId", sku)
                    .putExtra("packageName", packageName)
                    .putExtra("developerPayload", developerPayload);
            result.putInt("RESPONSE_CODE", OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        Bundle result = new Bundle();
        if (!supported(apiVersion, type))
        {
            result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return result;
        }
        // continuationToken is ignored and every owned item comes back in one answer with no
        // INAPP_CONTINUATION_TOKEN, where Google Play pages a long purchase list.
        ArrayList<String> items = new ArrayList<String>(_owned.keySet());
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : _owned.values())
        {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    /**
     * The purchase screen: it answers at once, cancelled unless payWith gave a key, and otherwise
     * with the signed purchase data, after which the item is owned.
     */
    public static class PurchaseScreen extends Activity
    {
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            StandInBillingService service = _current;
            Intent data = new Intent();
            if (service == null || service._paymentKey == null)
            {
                data.putExtra("RESPONSE_CODE", USER_CANCELED);
                setResult(RESULT_CANCELED, data);
            }
            else
            {
                try
                {
                    String sku = getIntent().getStringExtra("productId");
                    String purchaseData = new JSONObject()
                            .put("orderId", "standin." + System.nanoTime())
                            .put("packageName", getIntent().getStringExtra("packageName"))
                            .put("productId", sku)
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("developerPayload", getIntent().getStringExtra("developerPayload"))
                            .toString();
                    // The data is signed with the key given to payWith, not Google Play's key, so
                    // the signature verifies only against that key's public half.
                    Signature signer = Signature.getInstance("SHA1withRSA");
                    signer.initSign(service._paymentKey);
                    signer.update(purchaseData.getBytes("UTF-8"));
                    String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
                    service.setOwned(sku, purchaseData, signature);
                    data.putExtra("RESPONSE_CODE", OK);
                    data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
                    data.putExtra("INAPP_DATA_SIGNATURE", signature);
                    setResult(RESULT_OK, data);
                }
                catch (Exception e)
                {
                    throw new IllegalStateException(e);
                }
            }
            finish();
        }
    }
}
