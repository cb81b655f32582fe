/*
 * Turns system broadcasts into home-key events for a HomeKeyListener. A close-system-dialogs
 * broadcast with reason homekey becomes onHomeKeyDown, and reason recentapps becomes
 * onLongHomeKeyDown. A hot-key broadcast whose specialKey extra equals KEYCODE_HOME also becomes
 * onHomeKeyDown. The factory registers one receiver for both actions. While no UnityAdaptActivity
 * exists, the receiver stops HomeKeyService and ignores the event.
 */
package com.selvalix.unityadapt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.KeyEvent;

class HomeKeyEventBroadCastReceiver extends BroadcastReceiver
{
	static final String SYSTEM_REASON            = "reason";
	static final String SYSTEM_HOME_KEY          = "homekey";
	static final String SYSTEM_RECENT_APPS       = "recentapps";
	static final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
	static final String ACTION_SKYWORTH_HOTKEY 	= "com.android.sky.SendHotKey";

	HomeKeyListener m_Listener = null;
	/**
	 * Returns null without registering when context is null. The listener is set after
	 * registration, so an event arriving in between finds m_Listener null and is skipped.
	 */
	public static HomeKeyEventBroadCastReceiver CreateHomeKeyEventBroadCastReceiver(Context context, HomeKeyListener Listener)
	{
		if( context == null )
		{
			return  null;
		}
		
		HomeKeyEventBroadCastReceiver receiver = new HomeKeyEventBroadCastReceiver();
		context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		context.registerReceiver(receiver, new IntentFilter(ACTION_SKYWORTH_HOTKEY));
		receiver.m_Listener = Listener;
		return  receiver;
	}

	public void onReceive(Context context, Intent intent) 
	{
		if(UnityAdaptActivity.m_Instance == null) 
		{
			Log.d("HomeKeyReceiver",  "UnityAdaptActivity.m_Instance == null, remove home service!!");
			if(HomeKeyService.Instance != null)
			{
				Log.d("HomeKeyReceiver",  "HomeKeyService Do Close.");
				HomeKeyService.Instance.stopSelf();
			}
			return;
		}
		
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
		{            
			String reason = intent.getStringExtra(SYSTEM_REASON);
			// A missing reason, and any other reason such as globalactions, is ignored.
			if(reason != null)
			{
				if (reason.equals(SYSTEM_HOME_KEY))
				{
					Log.d("HomeKeyReceiver",  "deal with home key");
					if( m_Listener != null )
					{
						m_Listener.onHomeKeyDown();
					}
				}
				else if (reason.equals(SYSTEM_RECENT_APPS))
				{
	            	Log.d("HomeKeyReceiver",  "deal with long home key");
					if( m_Listener != null )
					{
						m_Listener.onLongHomeKeyDown();
					}
	            }
			}

		}

		// 创维home 键
		else if (action.equals(ACTION_SKYWORTH_HOTKEY))
		{
			// Defaults to 0 when the extra is absent, which never equals KEYCODE_HOME.
			int keycode = intent.getIntExtra("specialKey", 0);

			Log.v("HomeKeyReceiver", "onRecvier sky home key = " + keycode);
			// Builds "key;value" pairs for logging only. Extras that are not strings show as null,
			// since getStringExtra returns null for them.
			StringBuffer sb = new StringBuffer();
			for (String key :
					intent.getExtras().keySet())
			{
				sb.append(key + ";" + (intent.getStringExtra(key) == null ? "null" : intent.getStringExtra(key)));
			}

			Log.v("HomeKeyReceiver", "onRecvier sky hot key = " + sb);

			if(keycode == KeyEvent.KEYCODE_HOME)
			{
				// 触发home键
				if( m_Listener != null )
				{
					m_Listener.onHomeKeyDown();
				}
			}
		}
	}

}
