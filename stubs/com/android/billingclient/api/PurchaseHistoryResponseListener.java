// Stand-in for Google Play billing (billing library 3.x), not the real one.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
  void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> list);
}
