/*
 * Connects the Google Play Billing Library to a Unity game and reports every result as a string
 * message to a Unity object named GoogleIABManager. One shared instance, from instance(), finds
 * the UnityPlayer class, its currentActivity field and its UnitySendMessage method by reflection.
 * init must run next to build and connect the BillingClient, and the setup result goes to Unity as
 * billingSupported or billingNotSupported. SKU details and purchases are cached by SKU, so
 * purchaseProduct, acknowledgePurchase and consumePurchase work only on SKUs that earlier queries
 * or purchase updates have stored. Most results arrive later, through the listener callbacks this
 * class implements, as JSON arrays built from the store's original JSON.
 */
package com.zalmenex.Disassembly3D;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// <summary>
/// Wrapper class for GoogleIAB to get native calls working
/// </summary>
public class GoogleIABPlugin implements BillingClientStateListener, 
  SkuDetailsResponseListener, PurchasesUpdatedListener, PurchaseHistoryResponseListener, 
  AcknowledgePurchaseResponseListener, ConsumeResponseListener {
	
    private static final String TAG = "KchIABPlugin";

    /**
     * Created on the first call to instance() and returned by every later call.
     */
    private static GoogleIABPlugin _instance = null;
    /**
     * Static, so the setting is shared by all instances; only UnitySendMessage reads it, to log
     * each message before sending it.
     */
    private static boolean enableLogging = false;

    /**
     * These reflection handles are filled once by instance() and stay null when the Unity classes
     * are absent; getActivity and UnitySendMessage check for null and fall back.
     */
    private static Class<?> _unityPlayerClass;
    private static Field _unityPlayerActivityField;
    /**
     * Fallback activity, returned by getActivity only when the reflected field is missing or
     * reading it throws.
     */
    public static Activity _activity;
    private static Method _unitySendMessageMethod;
    /**
     * Filled by onSkuDetailsResponse; purchaseProduct refuses any SKU that is not a key here.
     */
    private Map<String,SkuDetails> skuMap = new HashMap<String,SkuDetails>(); 
    /**
     * Keyed by SKU, so a later purchase for the same SKU replaces the earlier entry and its token.
     */
    private Map<String,Purchase> purchaseMap = new HashMap<String,Purchase>(); 
  
    /**
     * Stays null until init runs; the query, purchase, acknowledge and consume methods use it
     * without checking.
     */
    private BillingClient billingClient;

    public GoogleIABPlugin() {
    }
    	
    /// <summary>
    /// Singleton accessor method
    /// </summary>
    public static GoogleIABPlugin instance() {
		// The lookups run only on the first call. A failure is logged and the instance is still
		// created, leaving the handles null.
		if( _instance == null ) {
			try {
				_unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
				_unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
				_unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
			}
			catch( ClassNotFoundException e ) {
				Log.i(TAG, "could not find UnityPlayer class: " + e.getMessage());
			} catch (NoSuchFieldException e) {
				Log.i(TAG, "could not find currentActivity field: " + e.getMessage());
			} catch( Exception e ) {
				Log.i(TAG, "unkown exception occurred locating UnityPlayer.currentActivity: " + e.getMessage());
			}
		
			_instance = new GoogleIABPlugin();
		}
		
		return _instance;
    }
    
  /**
   * The client is built once with the current Unity activity. A repeat call reuses it and starts
   * the connection again, and each outcome arrives in onBillingSetupFinished.
   */
  public void init(String dummy) {
    if (billingClient == null) {
      //Initialize the BillingClient.
      billingClient = BillingClient.newBuilder(getActivity()).setListener(this).enablePendingPurchases().build();
    }

    //Starts up our connection to Google Play.
    billingClient.startConnection(this);
  }    	
  
  public void enableLogging(boolean value) {
    enableLogging = value;
  }

    /**
     * Handles updates to purchases made by the user. This may be a new purchase or an update to an existing one.
     * Each updated purchase is stored and forwarded to Unity; it can later be acknowledged with acknowledgePurchase.
     * @param billingResult the result of the purchase flow.
     * @param purchases the updated purchases, may be null.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
      // Only an OK result with a non-null list forwards purchases; every other code becomes a
      // purchaseFailed message.
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
          && purchases != null) {
        // Forward each purchase to Unity.
        for (Purchase purchase: purchases) {
          Log.i(TAG, "Purchase updated: " + purchase.getSku() + " state: " + purchase.getPurchaseState());
          handlePurchase(purchase);
        }
      } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
        // Handle an error caused by a user cancelling the purchase flow.
        UnitySendMessage("purchaseFailed", "User cancelled");
      } else {
        // Handle any other error codes.
        UnitySendMessage("purchaseFailed", billingResult.getDebugMessage());
      }
    }

    @Override
    public void onBillingServiceDisconnected() {

    }
    
    @Override
    public void onBillingSetupFinished(BillingResult result) {
  	  if( result.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
  		  // We're connected
  		  UnitySendMessage("billingSupported", "");
  	  } else {
  		  // Something went wrong
  		  UnitySendMessage("billingNotSupported", result.getDebugMessage());
  	  }
    }

  /**
   * Query SKU details for specific purchasables.
   *
   * @param skusFromUnity the string array from Unity.
   */
  public void querySkuDetails(String[] skusFromUnity) {
    // Only in-app SKUs are requested, and the answer arrives asynchronously in
    // onSkuDetailsResponse.
    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
      params.setSkusList(Arrays.asList(skusFromUnity)).setType(BillingClient.SkuType.INAPP);
      billingClient.querySkuDetailsAsync(params.build(), this);
    	  }

  /**
   * Called when SKU details are received
   *
   * @param result the response result.
   * @param list the list of sku details related to the query.
   */
  @Override
  public void onSkuDetailsResponse(BillingResult result,
      List<SkuDetails> list) {
	  if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      try {
    	  JSONArray arr = new JSONArray();
    	  // Only SKUs in the returned list are cached, so any other requested SKU is later
    	  // reported by purchaseProduct as Item unavailable.
    	  for(SkuDetails details : list) {
    		  skuMap.put(details.getSku(), details);
          // Each entry is parsed so the array holds JSON objects rather than quoted strings. A
          // parse error drops the whole message and sends querySkuDetailsFailed, though SKUs
          // cached before the error stay in skuMap.
          arr.put(new JSONObject(details.getOriginalJson()));
    	}

    	UnitySendMessage("querySkuDetailsSucceeded", arr.toString());
      } catch (JSONException e) {
        Log.i(TAG, "Error creating JSON from sku details" + e.getMessage());
        UnitySendMessage("querySkuDetailsFailed", e.getMessage());
      }
    } else {
      // Something went wrong
      UnitySendMessage("querySkuDetailsFailed", result.getDebugMessage());
    }
  }
    
  
  /**
   * Purchase a product whose details were queried before.
   *
   * @param sku the SKU of what to purchase.
   */
  public void purchaseProduct(final String sku) {
		  // Requires an earlier successful querySkuDetails that returned this SKU.
		  if( skuMap.containsKey(sku)) {
			  SkuDetails skuDetails = skuMap.get(sku);
      BillingFlowParams flowParams = BillingFlowParams.newBuilder()
          .setSkuDetails(skuDetails)
          .build();


      // The returned result covers only the launch. The purchase itself arrives later in
      // onPurchasesUpdated, so an OK launch sends nothing here.
      BillingResult response = billingClient.launchBillingFlow(getActivity(), flowParams);
      // ITEM_ALREADY_OWNED is sent to Unity with the same pending-payment text that handlePurchase
      // uses for PENDING purchases.
      if (response.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      UnitySendMessage("purchaseFailed", "Payment is still pending. Please wait for it to complete.");
      } else if (response.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      UnitySendMessage("purchaseFailed", response.getDebugMessage());
    }
		  } else {
			  UnitySendMessage("purchaseFailed", "Item unavailable");
		  }
  }

  /**
   * Acknowledge a purchase.
   *
   * @param sku the SKU of the purchase to acknowledge.
   */
  public void acknowledgePurchase(String sku) {
	  // A token is sent only when the SKU is cached, its state is PURCHASED and it is not yet
	  // acknowledged; in any other case nothing is sent, and only an unknown SKU is logged.
	  if( purchaseMap.containsKey(sku)) {
		  Purchase purchase = purchaseMap.get(sku);
	    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        if (!purchase.isAcknowledged()) {
	      AcknowledgePurchaseParams acknowledgePurchaseParams =
	          AcknowledgePurchaseParams.newBuilder()
	              .setPurchaseToken(purchase.getPurchaseToken())
	              .build();
	      billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
	    }
		  }
	  } else {
		  Log.i(TAG, "Purchase acknowledge failed, no such sku: " + sku);
	  }
  }
  
  /**
   * Only logs. Unity receives no message about acknowledgement.
   */
  @Override
  public void onAcknowledgePurchaseResponse(BillingResult result) {
  	  if( result.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
  		Log.i(TAG, "Purchase acknowledged successfully");
  	  } else {
  		  // Something went wrong
  		Log.i(TAG, "Purchase acknowledge failed: " + result.getDebugMessage());
  	  }
  }

  /**
   * Consume a consumeable purchase.
   *
   * @param sku the SKU of the purchase to consume.
   */
  public void consumePurchase(String sku) {
	  if( purchaseMap.containsKey(sku)) {
		  Purchase purchase = purchaseMap.get(sku);
	    // Uses the cached token whatever the purchase state is, and the entry stays in purchaseMap
	    // after consuming.
	    ConsumeParams consumeParams =
	        ConsumeParams.newBuilder()
	            .setPurchaseToken(purchase.getPurchaseToken())
	            .build();
	    billingClient.consumeAsync(consumeParams, this);
	  } else {
		  Log.i(TAG, "Consume purchase failed, no such sku: " + sku);
	  }
  }
  
  /**
   * Consume a set of purchase.
   *
   * @param skusFromUnity the SKUs of the purchases to consume.
   */
  public void consumePurchases(String[] skusFromUnity) {
    // Starts one asynchronous consume per SKU. Each one reports separately to onConsumeResponse,
    // which only logs.
    for( String sku : skusFromUnity) {
      this.consumePurchase(sku);
    }
  }
  
  @Override
  public void onConsumeResponse(BillingResult result, String purchaseToken) {
  	  if( result.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
  		Log.i(TAG, "Purchase consumed successfully");
  	  } else {
  		  // Something went wrong
  		Log.i(TAG, "Purchase consume failed: " + result.getDebugMessage());
  	  }
  }

  private void handlePurchase(Purchase purchase) {
	  // The purchase is stored before its state is checked, so pending purchases are cached too
	  // and can later be passed to consumePurchase.
	  purchaseMap.put(purchase.getSku(), purchase);
    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
      UnitySendMessage("purchaseSucceeded", purchase.getOriginalJson());
    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
      UnitySendMessage("purchaseFailed", "Payment is still pending. Please wait for it to complete.");
    } else {
      Log.i(TAG, "Purchase in unspecified state: " + purchase.getSku());
    }
  }
  
  public void queryPurchases() {
    // A synchronous call on the connected client, limited to in-app purchases.
    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
    if (result.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
      try {
    	  JSONArray arr = new JSONArray();
        List<Purchase> purchaseList = result.getPurchasesList();
        Log.i(TAG, "queryPurchases: " + purchaseList.size());

    	  // Updates or adds an entry for each returned SKU; entries for SKUs missing from the list
    	  // stay in the map.
    	  for(Purchase purchase : purchaseList) {
    		  // Update the purchase map
    		  purchaseMap.put(purchase.getSku(), purchase);
          arr.put(new JSONObject(purchase.getOriginalJson()));
    	}
    	
    	UnitySendMessage("queryPurchasesSucceeded", arr.toString());
      } catch (JSONException e) {
        Log.i(TAG, "Error creating JSON from purchase history" + e.getMessage());
        UnitySendMessage("queryPurchasesFailed", e.getMessage());
      }
    } else {
      UnitySendMessage("queryPurchasesFailed", result.getBillingResult().getDebugMessage());
    }
  }


  /**
   * Unity first receives queryPurchasesSucceeded or queryPurchasesFailed, then
   * restorePurchasesSucceeded in either case.
   */
  public void restorePurchases() {
    this.queryPurchases();
    // Restoring is the same as querying purchases on Android.
    UnitySendMessage("restorePurchasesSucceeded", "");
  }

  public void queryPurchaseHistory() {
    // History records arrive in onPurchaseHistoryResponse and are never added to purchaseMap, so
    // they cannot be acknowledged or consumed through this class.
    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, this);
  }
  
  @Override
  public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> purchaseList) {
      if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      try {
    	  JSONArray arr = new JSONArray();
    	  // Same JSON handling as the SKU query: one parse error turns the whole reply into
    	  // queryPurchaseHistoryFailed.
    	  for(PurchaseHistoryRecord purchase : purchaseList) {
          arr.put(new JSONObject(purchase.getOriginalJson()));
    	}
    	
    	UnitySendMessage("queryPurchaseHistorySucceeded", arr.toString());
      } catch (JSONException e) {
        Log.i(TAG, "Error creating JSON from purchase history" + e.getMessage());
        UnitySendMessage("queryPurchaseHistoryFailed", e.getMessage());
      }
    } else {
      // Something went wrong
      UnitySendMessage("queryPurchaseHistoryFailed", result.getDebugMessage());
    }
  }
	
	
	protected static Activity getActivity() {
		if( _unityPlayerActivityField != null ) {
			try {
				// currentActivity is static, so the object passed to get is ignored. A null
				// activity is logged but still returned, without falling back to _activity.
				Activity activity = (Activity)_unityPlayerActivityField.get(_unityPlayerClass);
				if( activity == null )
					Log.e(TAG, "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation");
			  
				return activity;
			} catch( Exception e ) {
				Log.i(TAG, "error getting currentActivity: " + e.getMessage());
			}
	    }
	    return _activity;
	}
	
	/**
	 * Every message goes to the fixed GoogleIABManager object, with a null message replaced by an
	 * empty string.
	 */
	protected void UnitySendMessage(String methodName, String message) {
		if (message == null) {
			message = "";
		}
		if( _unitySendMessageMethod != null ) {
			try {
				if( enableLogging )
					Log.i(TAG, "UnitySendMessage: GoogleIABManager, " + methodName + ", " + message);
			  
				// A static invoke, so the target is null. Any reflection failure is logged and
				// never thrown to the caller.
				_unitySendMessageMethod.invoke(null, "GoogleIABManager", methodName, message);
			} catch( IllegalArgumentException e ) {
				Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
			} catch (IllegalAccessException e) {
				Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
			} catch (InvocationTargetException e) {
				Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
			}
		} else {
			// When the Unity method is unavailable, the message is shown as a Toast on the
			// activity from getActivity and logged instead.
			Toast.makeText(getActivity(), "UnitySendMessage:\n" + methodName + "\n" + message, Toast.LENGTH_LONG).show();
			Log.i(TAG, "UnitySendMessage: GoogleIABManager, " + methodName + ", " + message);
		}
	}
}
