// Stand-in for Google Play billing (billing library 3.x), not the real one.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
  void onConsumeResponse(BillingResult result, String purchaseToken);
}
