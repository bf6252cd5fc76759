// Stand-in for Unity's UnityPlayer (the host program, not served by any registry): the game sets
// currentActivity, and each UnitySendMessage is printed as one line on standard output.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
        System.out.flush();
    }
}
