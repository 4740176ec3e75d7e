// Stand-in for the Unity player's class, which the game (the host) brings: only the field the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
