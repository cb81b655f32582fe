/*
 * Runs as an unbound Android service that listens for home-key presses through a broadcast
 * receiver and forwards them to CallbackAdapt.homeKeyDown while UnityAdaptActivity.m_Instance is
 * set. The static Instance field lets only the first service that passes the checks register a
 * receiver, and later ones stop themselves. Each callback stops the service once the activity
 * instance is gone, and onDestroy unregisters the receiver.
 */
package com.selvalix.unityadapt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class HomeKeyService extends Service {
    private static String TAG = HomeKeyService.class.getSimpleName();
    HomeKeyEventBroadCastReceiver m_HomeKeyEventBroadCastReceiver;
    /**
     * Set after both guards in onCreate pass. It is cleared in onDestroy only when this object
     * holds a receiver, so a stopped duplicate leaves the first service's value in place.
     */
    public static HomeKeyService Instance = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null gives binding clients no interface.
        return null;
    }

    @Override
    public void onCreate() {
        if (null == UnityAdaptActivity.m_Instance) {
            Log.e(TAG, "UnityAdaptActivity.m_Instance == null, remove home key service!!");
            stopSelf();
            return;
        }
        if (Instance != null) {
            Log.d(TAG, "HomeKeyService has been created!");
            stopSelf();
            return;
        }
        super.onCreate();
        Instance = this;
        Log.d(TAG, "home key service created!");
        // onDestroy unregisters this receiver through this service's context.
        m_HomeKeyEventBroadCastReceiver = HomeKeyEventBroadCastReceiver.CreateHomeKeyEventBroadCastReceiver(this, new HomeKeyListener() {
            @Override
            public void onHomeKeyDown() {
                Log.d(TAG, "CallbackAdapt.homeKeyDown");
                if (null == UnityAdaptActivity.m_Instance) {
                    Log.e(TAG, "UnityAdaptActivity.m_Instance == null, remove home key service!!");
                    stopSelf();
                    return;
                }
                CallbackAdapt.homeKeyDown();
            }

            @Override
            public void onLongHomeKeyDown() {
                Log.d(TAG, "CallbackAdapt.longHomeKeyDown");
                if (null == UnityAdaptActivity.m_Instance) {
                    Log.e(TAG, "UnityAdaptActivity.m_Instance == null, remove home key service!!");
                    stopSelf();
                    return;
                }
                // Long presses go to the same homeKeyDown callback as short presses.
                CallbackAdapt.homeKeyDown();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "HomeKeyService onDestroy!");
        if (m_HomeKeyEventBroadCastReceiver != null) {
            this.unregisterReceiver(m_HomeKeyEventBroadCastReceiver);
            m_HomeKeyEventBroadCastReceiver = null;
            Instance = null;
        }
    }
}
