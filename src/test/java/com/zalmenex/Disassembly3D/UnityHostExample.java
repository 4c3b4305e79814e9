/*
 * Runs the plugin through one game session with logging on: init, SKU query, purchase of the first
 * SKU, purchase queries, restore, history, acknowledge and consume. Every call is answered at
 * once, so the whole run happens within this test.
 */
package com.zalmenex.Disassembly3D;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part: run with mvn -q test -Dtest=UnityHostExample -Dskus=gold_100,remove_ads
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
  @Test
  public void run() {
    String[] skus = System.getProperty("skus", "gold_100,remove_ads").split(",");
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    // Prints Robolectric's log lines, including the plugin's.
    ShadowLog.stream = System.out;

    GoogleIABPlugin plugin = GoogleIABPlugin.instance();
    plugin.enableLogging(true);
    plugin.init("");
    plugin.querySkuDetails(skus);
    plugin.purchaseProduct(skus[0]);
    plugin.queryPurchases();
    plugin.restorePurchases();
    plugin.queryPurchaseHistory();
    plugin.acknowledgePurchase(skus[0]);
    plugin.consumePurchases(skus);
  }
}
