// Stand-in for Unity's UnityPlayer, part of the Unity engine, which a Unity project brings along:
// an empty view where Unity renders, and UnitySendMessage, which here only logs the message that
// would go to a script. Compiled with the build, left out of the jar.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }

    public FrameLayout getView() {
        return this;
    }

    public static void UnitySendMessage(String gameObject, String method, String arg) {
        Log.d("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + arg + ")");
    }
}
