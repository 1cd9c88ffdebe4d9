/*
 * Connects native code to the Google Play In-app Billing service, API version 3, for in-app items:
 * it looks up products and prices, starts purchases, checks their results and restores owned
 * items. The constructor binds to the service and registers with the main activity. Each request
 * method reports its outcome by calling a native method with the stored deputy handle, so
 * setDeputy, and setAppKey for signature checks, should be called before any request. A purchase
 * takes two steps: purchaseProduct stores a payload and launches the store's purchase screen, then
 * onActivityResult checks the returned data against the key and that payload.
 */
package com.dalbetro.japppipe;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ADGoogleStore
{
	/**
	 * Kept so that onDestroy can unbind the same connection that the constructor bound.
	 */
	private ServiceConnection _googleIABServiceConn;
	/**
	 * Set only between onServiceConnected and disconnection, and only when billing for in-app
	 * items is supported; each request method checks it first and reports failure while it is
	 * null.
	 */
	private IInAppBillingService _googleIABService;
	/**
	 * Opaque handle passed unchanged as the first argument of every native callback; it stays zero
	 * until setDeputy is called.
	 */
	private long _googleStoreDeputy;
	/**
	 * Implemented natively; each callback gets the deputy handle so the native side can route the
	 * result.
	 */
	public native void nativeGoogleStoreProductRequestDidFail(long deputy);
    public native void nativeGoogleStoreDidReceiveProducts(long deputy, String[] productsIdentifiers);
    public native void nativeGoogleStoreDidReceiveProductsPrices(long deputy, String[] productsIdentifiers, String[] productsPrices);
    public native void nativeGoogleStorePurchaseDidFail(long deputy);
    public native void nativeGoogleStoreDidCancelPurchase(long deputy, String productIdentifier);
    public native void nativeGoogleStoreDidCompletePurchase(long deputy, String productIdentifier);
    public native void nativeGoogleStoreRestorePurchasesDidFail(long deputy);
    public native void nativeGoogleStoreDidRestorePurchase(long deputy, String productIdentifier);
    public native void nativeGoogleStoreDidCompleteRestorePurchases(long deputy);
    
    /**
     * Base64 text of an X.509-encoded RSA public key, used by verifyPurchase; while it is null,
     * every signature check fails unless test mode is on.
     */
    private String _appKey;
    /**
     * Developer payload of the purchase in progress; onActivityResult reports a result only when
     * the returned payload equals it.
     */
    private String _payload;
    
    /**
     * When true, purchases use a store test product, signature checks pass, and results are
     * replaced with a fixed product ID.
     */
    private boolean AD_TEST_GOOGLE_IAB = false;
    
    //same constants as used by google API
 	public static final int BILLING_RESPONSE_RESULT_OK = 0;					// Success	
 	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;		// User pressed back or canceled a dialog
 	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;// Billing API version is not supported for the type requested
 	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;	// Requested product is not available for purchase
 	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;	// Invalid arguments provided to the API
 	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;				// Fatal error during the API action
 	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;	// Failure to purchase since item is already owned
 	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;		// Failure to consume since item is not owned
 	
 	//same string  constants as used by google API
 	public static final String ITEM_TYPE_INAPP = "inapp";
 	public static final String ITEM_TYPE_SUBS  = "subs";
 		// Keys for In-app Billing request Bundles      that you must provide when calling API methods
 		// ==============================================================================================
 	public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
 	public static final String GET_SKU_DETAILS_ITEM_LIST      = "ITEM_ID_LIST";
 		// Keys for In-app Billing response Bundles    that the API returns to you after each call
 		// ==============================================================================================
 	public static final String RESPONSE_CODE = "RESPONSE_CODE";// The response code for the purchase request (resultPurchase)
 	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";// The list of products details, of products requested for details
 	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";// The purchase intent returned
 	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";// A JSONObject that contains detailed data for the purchase
 	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";//A signature for the purchase data. Your app can verify that the data matches this signature with a public key that you provide.
 	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";//A list of the product IDs for all products that the user owns.
 	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";// A list of details for each of the purchases whose product ID is in the INAPP_PURCHASE_ITEM_LIST. Each element in the list is a JSONObject string that includes the same details as a purchase returned by getBuyIntent().
 	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";// A list of signatures for the purchase information. Each signature in the list corresponds to an element in the INAPP_PURCHASE_DATA_LIST list.
 	public static final String INAPP_CONTINUATION_TOKEN     = "INAPP_CONTINUATION_TOKEN";// The continuation token, which is the "nextPageToken" parameter of the response returned by server's ownedItems list. Only send this value if the previous call returned a continuationToken.
 		//from the JSON object
 	public static final String JSON_PRODUCT_ID_KEY = "productId";
 	public static final String JSON_PRODUCT_PRICE = "price";
 	public static final String JSON_DEVPAYLOAD_KEY = "developerPayload";
 	public static final String JSON_PURCHASE_STATE_KEY = "purchaseState";
 		
 	/**
 	 * Request code for the purchase screen; onActivityResult treats any other code as a failed
 	 * purchase.
 	 */
 	public static final int AD_GOOGLE_IAB_PURCHASE_INTENT = 6001;
 	 	
	public ADGoogleStore()
	{
		_googleIABServiceConn = null;
		_googleIABService = null;
		_googleStoreDeputy = 0;
		_appKey = null;
		_payload = null;
		
		if(ADMainActivity.AD_DEBUG==false)
			AD_TEST_GOOGLE_IAB = false;
				
		_googleIABServiceConn = new ServiceConnection(){
			@Override
			public void onServiceDisconnected(ComponentName name) {
				_googleIABService = null;
			}

			@Override
			public void onServiceConnected(	ComponentName name, IBinder service) {
				// Binding is asynchronous, so requests made before this callback runs find a null
				// service and fail.
				_googleIABService = IInAppBillingService.Stub.asInterface(service);
		
				try
				{
					// Asks whether API version 3 supports in-app items; any nonzero answer drops
					// the reference, so later requests fail. A RemoteException keeps the
					// reference.
					int response = _googleIABService.isBillingSupported(3,ADMainActivity.getMainActivity().getPackageName(), ITEM_TYPE_INAPP);
					if (response != 0)
						_googleIABService = null;
				}catch(RemoteException e){
					;
				}
			}
		};
			
		// The package is set because bindService does not accept implicit service intents on newer
		// Android releases.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		ADMainActivity.getMainActivity().bindService(serviceIntent, _googleIABServiceConn, Context.BIND_AUTO_CREATE);    
		registerWithActivity();
	}
	
	private void registerWithActivity()
	{
		ADMainActivity.getMainActivity().registerGoogleStore(this);
	}
	
	/**
	 * Unbinds whenever a connection exists, but clears the fields only when the service reference
	 * is still set.
	 */
	public void onDestroy()
    {
		if(_googleIABServiceConn != null)
			ADMainActivity.getMainActivity().unbindService(_googleIABServiceConn);
		if(_googleIABService != null)
		{
			_googleIABServiceConn = null;
			_googleIABService = null;
			_googleStoreDeputy = 0;
		}
    }
	
	/**
	 * Sends all SKUs in one getSkuDetails call and reports their IDs and prices as two parallel
	 * arrays, so price i belongs to ID i. SKUs the store does not return are left out. For
	 * example, if 3 SKUs are sent and 2 come back, both arrays have length 2. A non-OK code, a
	 * malformed JSON entry or a remote error reports failure instead.
	 */
	public void requestProductsData(ArrayList<String> skuList)
	{
		ADLog.i(this,"asapppipe","INSIDE public void requestProductsData");
		
		if(_googleIABService == null)
		{
			nativeGoogleStoreProductRequestDidFail(_googleStoreDeputy);	
			return;
		}
		
		Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
 
        for (String s:skuList)//for testing
        {
            ADLog.i(this,"asapppipe","sku: " + s +  "\n");
            ADLog.i(this,"asapppipe", s +  "\n");
        }
        
        try 
        {
            ADLog.i(this,"asapppipe","Package: " + ADMainActivity.getMainActivity().getPackageName()+ "\n");
	        Bundle skuDetails = _googleIABService.getSkuDetails(3, ADMainActivity.getMainActivity().getPackageName(), ITEM_TYPE_INAPP, querySkus);
	        	        
	        // A missing RESPONSE_CODE reads as 0, which counts as OK; a missing details list then
	        // throws on size() and the catch reports failure.
	        int response = skuDetails.getInt(RESPONSE_CODE);
	        ADLog.i(this,"asapppipe","response: " + response+ "\n");
	        
	        if (response == BILLING_RESPONSE_RESULT_OK) 
	        {
	            ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
	            ADLog.i(this,"asapppipe","responseList: " + responseList.size()+ "\n");
	            ArrayList<String> listOfProductIds = new ArrayList<String>();
	            ArrayList<String> listOfProductPrices = new ArrayList<String>();
	            String productId = "";
	            String productPrice = "";
	            for (String thisResponse : responseList)
	            {
	                JSONObject object = new JSONObject(thisResponse);
	                productId = object.getString(JSON_PRODUCT_ID_KEY);
	                productPrice = object.getString(JSON_PRODUCT_PRICE);
	                
	                ADLog.i(this,"asapppipe","received sku: " + productId+ "\n");
		            ADLog.i(this,"asapppipe","received price: " + productPrice+ "\n");
		            
	                listOfProductIds.add(productId);
	                listOfProductPrices.add(productPrice);
	                
	            }
	            
	            // Both lists grow together inside the loop, so sizing the prices array by the ID
	            // count gives the same length.
	            nativeGoogleStoreDidReceiveProductsPrices(_googleStoreDeputy, listOfProductIds.toArray(new String[listOfProductIds.size()]), listOfProductPrices.toArray(new String[listOfProductIds.size()]));
	                    
	        }
	        else
	        {
	        	if(AD_TEST_GOOGLE_IAB)
	        	{
	        		
	        	
	        	}
	        	nativeGoogleStoreProductRequestDidFail(_googleStoreDeputy);
	        }
        } 
        catch (Exception e) 
        {
        	// Catches RemoteException, JSONException for a missing productId or price, and
        	// null-list errors alike.
        	nativeGoogleStoreProductRequestDidFail(_googleStoreDeputy);	
        }
        
	}
	
	/**
	 * Single-SKU form that reports only identifiers. In test mode, a non-OK answer still reports
	 * the requested SKU as received.
	 */
	public void requestProductData(String sku)
	{
		if(_googleIABService == null)
		{
			nativeGoogleStoreProductRequestDidFail(_googleStoreDeputy);	
			return;
		}
		
		ArrayList<String> skuList = new ArrayList<String>();  
		skuList.add(sku);
		
		Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        try 
        {
	        Bundle skuDetails = _googleIABService.getSkuDetails(3, ADMainActivity.getMainActivity().getPackageName(), ITEM_TYPE_INAPP, querySkus);
	        
	        int response = skuDetails.getInt(RESPONSE_CODE);
	        if (response == BILLING_RESPONSE_RESULT_OK) 
	        {
	            ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
	            ArrayList<String> listOfProductIds = new ArrayList<String>();
	            String productIdentifier = "";
	            for (String thisResponse : responseList) 
	            {
	                JSONObject object = new JSONObject(thisResponse);
	                productIdentifier = object.getString(JSON_PRODUCT_ID_KEY);
	                listOfProductIds.add(productIdentifier);
	            }
	            nativeGoogleStoreDidReceiveProducts(_googleStoreDeputy, listOfProductIds.toArray(new String[listOfProductIds.size()]));
	                    
	        }
	        else
	        {
	        	if(AD_TEST_GOOGLE_IAB)
	        	{
	        		ArrayList<String> listOfProductIds = new ArrayList<String>();
	        		listOfProductIds.add(sku);
	        		nativeGoogleStoreDidReceiveProducts(_googleStoreDeputy, listOfProductIds.toArray(new String[listOfProductIds.size()]));
	        	}
	        	else
	        		nativeGoogleStoreProductRequestDidFail(_googleStoreDeputy);	
	        }
        } 
        catch (Exception e) 
        {
        	nativeGoogleStoreProductRequestDidFail(_googleStoreDeputy);	
        }
	}
	
	/**
	 * Returns at once with a callback, except on an OK answer, where the outcome arrives later
	 * through onActivityResult.
	 */
	public void purchaseProduct(String identifier)
	{
		if(_googleIABService == null)
		{
			nativeGoogleStorePurchaseDidFail(_googleStoreDeputy);	
			return;
		}
			
		if(AD_TEST_GOOGLE_IAB)
		{
			identifier = "android.test.purchased";
		}
		
		// Create a unique payload
		try {
		// The payload is the product ID followed by the current time in milliseconds, for example
		// "coins" at 12345 gives "coins12345". A later call replaces it, so only the newest
		// purchase can be matched.
		_payload = identifier + System.currentTimeMillis();
		ADLog.i(this,"asapppipe","Going to buy product " + identifier + " with payload "+_payload);
		Bundle buyIntentBundle = _googleIABService.getBuyIntent(3, ADMainActivity.getMainActivity().getPackageName(), identifier, ITEM_TYPE_INAPP,_payload);
				
		int response = buyIntentBundle.getInt(RESPONSE_CODE);
		if (response == BILLING_RESPONSE_RESULT_OK) 
		{
			ADLog.i(this,"asapppipe","BuyIntent got BILLING_RESPONSE_RESULT_OK, issuing pending intent...");
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Starts the store's purchase screen with request code 6001; the activity must pass
			// the result on to onActivityResult.
			ADMainActivity.getMainActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), AD_GOOGLE_IAB_PURCHASE_INTENT, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
		}
		else if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
		{
			ADLog.i(this,"asapppipe","BuyIntent got BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, notifying purchase done");
			// An item that is already owned is reported as a completed purchase, so the native
			// side unlocks it as well.
			nativeGoogleStoreDidCompletePurchase(_googleStoreDeputy, identifier);
		}		
		else if (response == BILLING_RESPONSE_RESULT_USER_CANCELED)
		{
			ADLog.i(this,"asapppipe","BuyIntent got BILLING_RESPONSE_RESULT_USER_CANCELED, notifying purchase cancelled");
			nativeGoogleStoreDidCancelPurchase(_googleStoreDeputy, identifier);
		}else
		{
			ADLog.i(this,"asapppipe","BuyIntent got other response, notifying error");
			nativeGoogleStorePurchaseDidFail(_googleStoreDeputy);	
		}
		} 
		catch (Exception e) 
		{
			ADLog.i(this,"asapppipe","BuyIntent threw exception, notifying error");
			nativeGoogleStorePurchaseDidFail(_googleStoreDeputy);	
		}
	}
	
	/**
	 * Checks in this order: request code and result, the presence of purchase data, the signature,
	 * then the payload. A cancelled purchase screen comes back without RESULT_OK, so it is
	 * reported as a failure, not as a cancellation. If the purchase data is null or the payload
	 * does not match, no callback is made.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode != AD_GOOGLE_IAB_PURCHASE_INTENT || resultCode != Activity.RESULT_OK)
		{
			nativeGoogleStorePurchaseDidFail(_googleStoreDeputy);
			return;
		}
					
		ADLog.i(this,"asapppipe","onActivityResult got RESULT_OK, getting purchase data...");
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		ADLog.i(this,"asapppipe","onActivityResult got purchase data..."+purchaseData);
		if(purchaseData != null)
		{
			try 
			{
				JSONObject jo = new JSONObject(purchaseData);
				String sku = jo.getString(JSON_PRODUCT_ID_KEY);
				String payload = jo.getString(JSON_DEVPAYLOAD_KEY);
				// May be null, which makes verifyPurchase return false.
				String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);	
				int purchaseState = jo.getInt(JSON_PURCHASE_STATE_KEY);
				
				ADLog.i(this,"asapppipe","sku = "+sku+" payload = "+payload+" datasig = "+dataSignature+" appKey = "+_appKey);
				
				// The signature is checked before the payload, so data that fails the check is
				// never reported as bought.
				if(!verifyPurchase(purchaseData, dataSignature))
				{
					ADLog.i(this,"asapppipe","purchase signature does not match, notifying purchase failure");
					nativeGoogleStorePurchaseDidFail(_googleStoreDeputy);
					return;
				}
				
				if(payload.equals(_payload))
				{
					// Cleared at once so that a repeated result carrying the same payload is not
					// reported a second time.
					_payload = null;
					if(AD_TEST_GOOGLE_IAB)
					{
						sku = "com.dalbetro.scopagratis.adsfree";
					}
					// A purchaseState of 0 is reported as complete; any other value is reported as
					// cancelled.
					if(purchaseState == 0)
					{
						ADLog.i(this,"asapppipe","notifying purchase complete");
						nativeGoogleStoreDidCompletePurchase(_googleStoreDeputy, sku);
					}else
					{
						ADLog.i(this,"asapppipe","notifying purchase cancelled");
						nativeGoogleStoreDidCancelPurchase(_googleStoreDeputy, sku);
					}						
				}
			} 
			catch (JSONException e) 
			{
				ADLog.i(this,"asapppipe","exception while processing response, notifying purchase failure");
				// Reached when productId, developerPayload or purchaseState is missing from the
				// purchase JSON.
				nativeGoogleStorePurchaseDidFail(_googleStoreDeputy);	
			} 
		} 
	}

	/**
	 * Makes a single getPurchases call with a null continuation token, so it reads only the first
	 * page of owned items and does not check the response code. Items are matched by index across
	 * the three lists; any item that fails a check is skipped without a callback. The completion
	 * callback follows every call that returns, even when the item list is missing.
	 */
	public void restorePurchases() 
	{
		if(_googleIABService == null)
		{
			nativeGoogleStoreRestorePurchasesDidFail(_googleStoreDeputy);	
			return;
		}
					
		ADLog.i(this,"asapppipe","Trying to restore products...");
		try 
		{
			Bundle ownedItems = _googleIABService.getPurchases(3, ADMainActivity.getMainActivity().getPackageName(), ITEM_TYPE_INAPP, null);
										
			ArrayList<String> listOfItems = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
			ArrayList<String> listOfData = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> listOfSignatures = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			if(listOfItems != null)
			{
				for(int i = 0; i < listOfItems.size(); ++i)
				{
					String item = listOfItems.get(i);
					// A shorter data or signature list yields null here, which makes verification
					// fail and the item be skipped.
					String itemData = (listOfData != null && i < listOfData.size()) ? listOfData.get(i) : null;
					String itemSignature = (listOfSignatures != null && i < listOfSignatures.size()) ? listOfSignatures.get(i) : null;
					if(!AD_TEST_GOOGLE_IAB)
					{
						if(!verifyPurchase(itemData, itemSignature))
						{
							ADLog.i(this,"asapppipe","Skipping product with unmatched signature " + item);
							continue;
						}
						try
						{
							// Checks that the signed JSON names this item; optString gives an
							// empty string for a missing field, which never matches.
							if(!new JSONObject(itemData).optString(JSON_PRODUCT_ID_KEY).equals(item))
							{
								ADLog.i(this,"asapppipe","Skipping product with unmatched data " + item);
								continue;
							}
						}
						catch (JSONException e)
						{
							continue;
						}
					}
					ADLog.i(this,"asapppipe","Restored product " + item);
					nativeGoogleStoreDidRestorePurchase(_googleStoreDeputy, item);
				}
				// In test mode the fixed product is reported as restored when the store did not
				// list it.
				if(AD_TEST_GOOGLE_IAB && listOfItems.contains("com.dalbetro.scopagratis.adsfree")==false)
				{
					ADLog.i(this,"asapppipe","Fake Restored product " + "com.dalbetro.scopagratis.adsfree");
					nativeGoogleStoreDidRestorePurchase(_googleStoreDeputy, "com.dalbetro.scopagratis.adsfree");
				}
			}
			nativeGoogleStoreDidCompleteRestorePurchases(_googleStoreDeputy);
		} 
		catch (RemoteException e) 
		{
			nativeGoogleStoreRestorePurchasesDidFail(_googleStoreDeputy);	
		}
	}

	/**
	 * Must be called with the native handle before any request, since every callback passes this
	 * value.
	 */
	public void setDeputy(long deputy){
		_googleStoreDeputy = deputy;
	}
	
	public void setAppKey(String key){
		_appKey = key;
	}
	
	/**
	 * Decodes the Base64 key into an RSA public key, then checks a SHA1withRSA signature over the
	 * UTF-8 bytes of the JSON string exactly as received. Any decoding or crypto exception returns
	 * false.
	 */
	private boolean verifyPurchase(String signedData, String signature)
	{
		if(AD_TEST_GOOGLE_IAB)
			return true;
		if(_appKey == null || signedData == null || signature == null)
			return false;
		try
		{
			byte[] keyBytes = Base64.decode(_appKey, Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(publicKey);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
