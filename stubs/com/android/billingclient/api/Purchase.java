// Stand-in for Google Play billing (billing library 3.x), not the real one.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Read from its original JSON: "productId", "purchaseToken", "purchaseState", "acknowledged". */
public class Purchase {
  public interface PurchaseState {
    int PURCHASED = 1;
    int PENDING = 2;
  }

  private final String originalJson;
  private final JSONObject fields;

  /**
   * Takes only the JSON; Play billing's constructor also takes a signature.
   */
  public Purchase(String originalJson) throws JSONException {
    this.originalJson = originalJson;
    this.fields = new JSONObject(originalJson);
  }

  public String getOriginalJson() { return originalJson; }

  public String getSku() { return fields.optString("productId"); }

  public String getPurchaseToken() { return fields.optString("purchaseToken"); }

  public int getPurchaseState() { return fields.optInt("purchaseState"); }

  public boolean isAcknowledged() { return fields.optBoolean("acknowledged"); }

  public static class PurchasesResult {
    private final BillingResult billingResult;
    private final List<Purchase> purchasesList;

    public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
      this.billingResult = billingResult;
      this.purchasesList = purchasesList;
    }

    public BillingResult getBillingResult() { return billingResult; }

    public List<Purchase> getPurchasesList() { return purchasesList; }
  }
}
