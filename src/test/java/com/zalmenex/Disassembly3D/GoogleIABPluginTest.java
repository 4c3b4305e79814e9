/*
 * Checks GoogleIABPlugin by calling it as the game would, then reading what reached the game from
 * UnityPlayer.messages and what it logged from ShadowLog. The billing client here always answers
 * OK at once, so error paths are reached by calling the plugin's callbacks directly with a failing
 * BillingResult. The account is BillingClient's static ownedPurchases list.
 */
package com.zalmenex.Disassembly3D;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The plug-in is one object for the run: each test uses SKUs of its own.
@RunWith(RobolectricTestRunner.class)
public class GoogleIABPluginTest {
  /**
   * Expected both for a PENDING purchase and, in the purchaseProduct test, for an SKU that is
   * already owned.
   */
  private static final String PENDING = "Payment is still pending. Please wait for it to complete.";
  /**
   * The same list object as BillingClient.ownedPurchases, so changes here change the account the
   * plugin sees.
   */
  private static final List<Purchase> owned = BillingClient.ownedPurchases;
  private GoogleIABPlugin plugin;

  @Before
  public void setUp() {
    // A created and resumed Robolectric activity, set before the plugin is reached.
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    plugin = GoogleIABPlugin.instance();
    plugin.init("");
    UnityPlayer.messages.clear();
    // Consumed purchases stay in BillingClient's private list across tests, so only the owned ones
    // start empty.
    owned.clear();
  }

  /** The last message that the game received for that method, or null. */
  private static String received(String method) {
    String message = null;
    for (String[] m : UnityPlayer.messages) {
      // m[1] is the method name and m[2] the message; a later match overwrites, so the last one
      // wins.
      if (m[1].equals(method)) {
        message = m[2];
      }
    }
    return message;
  }

  private static long logged(String message) {
    // Counts only exact matches under the tag KchIABPlugin, so a line with any extra text is not
    // counted.
    return ShadowLog.getLogsForTag("KchIABPlugin").stream().filter(l -> l.msg.equals(message)).count();
  }

  private static Purchase purchase(String sku, int state) throws JSONException {
    // The token comes from the SKU, e.g. "coin" gives "token-coin", so tokens differ per SKU and
    // BillingClient finds purchases by them.
    return new Purchase(new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku)
        .put("purchaseState", state).toString());
  }

  /** Sets the account to paid for that SKU: the billing stand-in never does. */
  private static Purchase own(String sku) throws JSONException {
    Purchase purchase = purchase(sku, Purchase.PurchaseState.PURCHASED);
    owned.add(purchase);
    return purchase;
  }

  @Test
  public void instanceIsOnePluginThatTalksToUnity() {
    assertSame(plugin, GoogleIABPlugin.instance());
    plugin.init("");
    // The second init sends the first message since setUp's clear.
    assertArrayEquals(new String[] {"GoogleIABManager", "billingSupported", ""}, UnityPlayer.messages.get(0));
  }

  @Test
  public void initReportsWhetherBillingIsSupported() {
    plugin.init("");
    assertEquals("", received("billingSupported"));
    // startConnection always reports OK, so code 3 is fed to the callback directly.
    plugin.onBillingSetupFinished(new BillingResult(3, "Billing unavailable"));
    assertEquals("Billing unavailable", received("billingNotSupported"));
  }

  @Test
  public void enableLoggingLogsEachMessageUntilTurnedOff() {
    plugin.enableLogging(true);
    plugin.init("");
    plugin.enableLogging(false);
    plugin.init("");
    // Only the init made while logging was on is counted; the line ends in the empty message.
    assertEquals(1, logged("UnitySendMessage: GoogleIABManager, billingSupported, "));
  }

  @Test
  public void querySkuDetailsSendsTheDetailsOfEachSku() throws JSONException {
    plugin.querySkuDetails(new String[] {"gold_100", "remove_ads"});
    JSONArray details = new JSONArray(received("querySkuDetailsSucceeded"));
    assertEquals(2, details.length());
    assertEquals("gold_100", details.getJSONObject(0).getString("productId"));
    assertEquals("remove_ads", details.getJSONObject(1).getString("productId"));
    // The SKU query never fails here, so the failure goes straight to the callback.
    plugin.onSkuDetailsResponse(new BillingResult(6, "Error"), null);
    assertEquals("Error", received("querySkuDetailsFailed"));
  }

  @Test
  public void purchaseProductStartsTheFlowForQueriedSkusOnly() throws JSONException {
    plugin.querySkuDetails(new String[] {"shield", "sword"});
    // Queried but not owned: launchBillingFlow hands USER_CANCELED to onPurchasesUpdated before
    // returning.
    plugin.purchaseProduct("shield");
    assertEquals("User cancelled", received("purchaseFailed"));
    plugin.purchaseProduct("never_queried");
    assertEquals("Item unavailable", received("purchaseFailed"));
    own("sword");
    // Owned: launchBillingFlow returns ITEM_ALREADY_OWNED instead, without calling the listener.
    plugin.purchaseProduct("sword");
    assertEquals(PENDING, received("purchaseFailed"));
  }

  @Test
  public void updatedPurchasesReportEachOutcome() throws JSONException {
    Purchase bought = purchase("potion", Purchase.PurchaseState.PURCHASED);
    plugin.onPurchasesUpdated(new BillingResult(0, ""), Arrays.asList(bought));
    assertEquals(bought.getOriginalJson(), received("purchaseSucceeded"));
    plugin.onPurchasesUpdated(new BillingResult(0, ""), Arrays.asList(purchase("elixir", Purchase.PurchaseState.PENDING)));
    assertEquals(PENDING, received("purchaseFailed"));
    plugin.onPurchasesUpdated(new BillingResult(6, "Error"), null);
    assertEquals("Error", received("purchaseFailed"));
  }

  @Test
  public void queryPurchasesListsTheOwnedOnes() throws JSONException {
    Purchase gem = own("gem");
    plugin.queryPurchases();
    assertEquals("[" + gem.getOriginalJson() + "]", received("queryPurchasesSucceeded"));
  }

  @Test
  public void restorePurchasesQueriesThemThenSucceeds() throws JSONException {
    Purchase map = own("map");
    plugin.restorePurchases();
    assertEquals("[" + map.getOriginalJson() + "]", received("queryPurchasesSucceeded"));
    // Index 1 because setUp cleared the messages: queryPurchasesSucceeded is at 0, before
    // restorePurchasesSucceeded.
    assertEquals("restorePurchasesSucceeded", UnityPlayer.messages.get(1)[1]);
  }

  @Test
  public void acknowledgePurchaseAcknowledgesPurchasedOnesOnly() throws JSONException {
    own("armor");
    owned.add(purchase("helmet", Purchase.PurchaseState.PENDING));
    // Queried first: unknownSkusLeaveTheAccountUnchanged shows that an SKU not seen this way is
    // refused.
    plugin.queryPurchases();
    plugin.acknowledgePurchase("armor");
    plugin.acknowledgePurchase("helmet");
    // Re-read from the list, since acknowledging swaps in a new Purchase marked acknowledged;
    // helmet, being PENDING, stays unacknowledged.
    assertTrue(owned.get(0).isAcknowledged());
    assertFalse(owned.get(1).isAcknowledged());
    assertEquals(1, logged("Purchase acknowledged successfully"));
  }

  @Test
  public void consumePurchaseTakesItOutOfTheOwnedOnes() throws JSONException {
    Purchase coin = own("coin");
    plugin.queryPurchases();
    plugin.consumePurchase("coin");
    assertEquals(1, logged("Purchase consumed successfully"));
    // consumeAsync moved coin from owned to consumed, so this query is empty while the history
    // keeps it.
    plugin.queryPurchases();
    assertEquals("[]", received("queryPurchasesSucceeded"));
    plugin.queryPurchaseHistory();
    assertTrue(received("queryPurchaseHistorySucceeded").contains(coin.getOriginalJson()));
    // The expected log carries BillingClient's "Item not owned", as the token is owned no more.
    plugin.consumePurchase("coin");
    assertEquals(1, logged("Purchase consume failed: Item not owned"));
  }

  @Test
  public void consumePurchasesConsumesEachSku() throws JSONException {
    own("arrow");
    own("bolt");
    plugin.queryPurchases();
    plugin.consumePurchases(new String[] {"arrow", "bolt"});
    assertTrue(owned.isEmpty());
  }

  @Test
  public void unknownSkusLeaveTheAccountUnchanged() throws JSONException {
    own("unqueried");
    plugin.acknowledgePurchase("unqueried");
    plugin.consumePurchase("unqueried");
    assertEquals(1, owned.size());
    assertFalse(owned.get(0).isAcknowledged());
    assertEquals(1, logged("Purchase acknowledge failed, no such sku: unqueried"));
    assertEquals(1, logged("Consume purchase failed, no such sku: unqueried"));
  }

  @Test
  public void queryPurchaseHistoryListsEveryPurchaseMade() throws JSONException {
    Purchase ring = own("ring");
    plugin.queryPurchaseHistory();
    // contains, not equals: consumed purchases from earlier tests stay in the history, ahead of
    // the owned ones.
    assertTrue(received("queryPurchaseHistorySucceeded").contains(ring.getOriginalJson()));
    plugin.onPurchaseHistoryResponse(new BillingResult(6, "Error"), null);
    assertEquals("Error", received("queryPurchaseHistoryFailed"));
  }
}
