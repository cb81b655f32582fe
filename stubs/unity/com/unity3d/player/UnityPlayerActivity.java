// Stand-in for Unity's UnityPlayerActivity, part of the Unity engine, which a Unity project brings
// along: it only makes a UnityPlayer and shows it. Compiled with the build, left out of the jar.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        // Unity's own activity also forwards pause, resume and destroy to the player; this stub
        // forwards none.
        setContentView(mUnityPlayer);
    }
}
