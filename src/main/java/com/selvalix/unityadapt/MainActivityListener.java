/*
 * Activity lifecycle callbacks that a helper implements so it can register with
 * UnityAdaptActivity.RegMainActivityListeners, as NV21CameraHelper does.
 */
package com.selvalix.unityadapt;

import android.content.Intent;
import android.os.Bundle;

public interface MainActivityListener {
    public void onCreate(Bundle savedInstanceState);
    public void onActivityResult(int requestCode, int resultCode, Intent data);
    public void onPause();
    public void onResume();
    public void onPostCreate(Bundle savedInstanceState);
    public void onDestroy();
}
