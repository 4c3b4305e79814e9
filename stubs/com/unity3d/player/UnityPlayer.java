// Stand-in for Unity's player (com.unity3d.player.UnityPlayer), not Unity: it prints and keeps
// each message that the game would receive.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
  public static Activity currentActivity;
  /** Each message as {gameObject, methodName, message}. */
  public static final List<String[]> messages = new ArrayList<>();

  public static void UnitySendMessage(String gameObject, String methodName, String message) {
    System.out.println(gameObject + ", " + methodName + ", " + message);
    messages.add(new String[] {gameObject, methodName, message});
  }
}
