// Stand-in for Google Play billing (billing library 3.x), not the real one.
// It answers at once, and unpaid: nobody pays in its purchase flow, and it never makes a purchase itself.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
  public interface BillingResponseCode {
    int OK = 0;
    int USER_CANCELED = 1;
    int ITEM_ALREADY_OWNED = 7;
    int ITEM_NOT_OWNED = 8;
  }

  public interface SkuType {
    String INAPP = "inapp";
  }

  /** The account's owned purchases, empty at start; only a test adds one. */
  public static final List<Purchase> ownedPurchases = new ArrayList<>();
  /** The account's consumed purchases: owned no more, still in the history. */
  private static final List<Purchase> consumedPurchases = new ArrayList<>();

  private final PurchasesUpdatedListener purchasesUpdatedListener;

  private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
    this.purchasesUpdatedListener = purchasesUpdatedListener;
  }

  public static Builder newBuilder(Context context) { return new Builder(); }

  public static class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

    public Builder enablePendingPurchases() { return this; }

    /**
     * Checks nothing; Play billing's build throws without a listener or enablePendingPurchases.
     */
    public BillingClient build() { return new BillingClient(listener); }
  }

  private static BillingResult result(int responseCode, String debugMessage) {
    return new BillingResult(responseCode, debugMessage);
  }

  private static int indexOfOwned(String purchaseToken) {
    for (int i = 0; i < ownedPurchases.size(); i++) {
      if (ownedPurchases.get(i).getPurchaseToken().equals(purchaseToken)) {
        return i;
      }
    }
    return -1;
  }

  public void startConnection(BillingClientStateListener listener) {
    // Answers OK at once, on the caller's thread; Play billing connects to the Play Store service
    // and answers later.
    listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
  }

  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
    List<SkuDetails> list = new ArrayList<>();
    try {
      for (String sku : params.skusList) {
        // Any SKU gets details with only productId and type; Play billing returns only products
        // set up for the app, with prices.
        list.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.skuType).toString()));
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), list);
  }

  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    for (Purchase purchase : ownedPurchases) {
      if (purchase.getSku().equals(params.skuDetails.getSku())) {
        return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned");
      }
    }
    // No purchase screen: the listener hears USER_CANCELED before this returns OK, where Play
    // billing calls back after the user acts.
    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null);
    return result(BillingResponseCode.OK, "");
  }

  public Purchase.PurchasesResult queryPurchases(String skuType) {
    return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), new ArrayList<>(ownedPurchases));
  }

  public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
    List<PurchaseHistoryRecord> records = new ArrayList<>();
    List<Purchase> made = new ArrayList<>(consumedPurchases);
    made.addAll(ownedPurchases);
    for (Purchase purchase : made) {
      records.add(new PurchaseHistoryRecord(purchase.getOriginalJson()));
    }
    listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records);
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
    int i = indexOfOwned(params.purchaseToken);
    if (i < 0) {
      listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"));
      return;
    }
    try {
      String json = new JSONObject(ownedPurchases.get(i).getOriginalJson()).put("acknowledged", true).toString();
      ownedPurchases.set(i, new Purchase(json));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
  }

  public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
    int i = indexOfOwned(params.purchaseToken);
    if (i < 0) {
      listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), params.purchaseToken);
      return;
    }
    consumedPurchases.add(ownedPurchases.remove(i));
    listener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.purchaseToken);
  }
}
