/*
 * Handles the account broadcast. When the action matches "selvalix_account_receiver"
 * (case-insensitive), it reads the "account_token" extra and passes it to GetTokenInfo on the
 * Unity object HttpAccountManager.
 */
package com.selvalix.unityadapt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AccountBroadcast extends BroadcastReceiver
{

	private static final String TAG = "UnityAdaptAndroid";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "token back : " + action);
        if (action.equalsIgnoreCase("selvalix_account_receiver"))
        {
            String token = intent.getStringExtra("account_token");
            intent.getStringExtra("account_capture");
            // A missing extra becomes an empty string, so the length log and the Unity message
            // always get a non-null value.
            if(token == null)
            {
                token = "";
            }
            Log.d(TAG, "token length : " + token.length());

            UnityPlayer.UnitySendMessage("HttpAccountManager", "GetTokenInfo", token);
        }

	}
}
