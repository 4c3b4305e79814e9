// Stand-in for Google Play billing (billing library 3.x), not the real one.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Read from its original JSON: "productId". */
public class SkuDetails {
  private final String originalJson;
  private final JSONObject fields;

  public SkuDetails(String originalJson) throws JSONException {
    this.originalJson = originalJson;
    this.fields = new JSONObject(originalJson);
  }

  public String getOriginalJson() { return originalJson; }

  public String getSku() { return fields.optString("productId"); }
}
