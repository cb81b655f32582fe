/*
 * Activity lifecycle listener whose only work is logging when the REQUEST_SYSTEM_ALERT_WINDOW
 * result is anything but RESULT_OK; every other hook is empty.
 */
package com.selvalix.unityadapt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SpecialPermissionRequest implements MainActivityListener{

    public final static int REQUEST_SYSTEM_ALERT_WINDOW = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, and no result changes any state.
        switch (requestCode)
        {
            case REQUEST_SYSTEM_ALERT_WINDOW:
                if ( resultCode != Activity.RESULT_OK)
                {
                    Log.d("selvalix", "REQUEST_SYSTEM_ALERT_WINDOW Failed!");
                }
                break;
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {

    }

    @Override
    public void onDestroy() {

    }
}
