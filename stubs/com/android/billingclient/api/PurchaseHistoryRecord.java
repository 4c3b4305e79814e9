// Stand-in for Google Play billing (billing library 3.x), not the real one.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
  private final String originalJson;

  public PurchaseHistoryRecord(String originalJson) {
    this.originalJson = originalJson;
  }

  public String getOriginalJson() { return originalJson; }
}
