/*
 * Creates a receiver registered for USB attach and detach broadcasts and turns each broadcast into
 * a message on the given handler, so the handling runs on that handler's thread.
 */
package com.selvalix.unityadapt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

/**
 * Posts MsgCmd.USBMsg to the handler when a USB device is attached (arg1 1) or detached (arg1 0).
 */
class USBStateEventBroadCastRecevier extends BroadcastReceiver
{
	Handler m_Handler = null;

	public static USBStateEventBroadCastRecevier Create(Context context, Handler handler)
	{
		USBStateEventBroadCastRecevier receiver = new USBStateEventBroadCastRecevier();
		// Set before registering, so a broadcast that arrives right after registration already
		// finds the handler.
		receiver.m_Handler = handler;
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		context.registerReceiver(receiver, filter);
		return receiver;
	}

	public void onReceive(Context context, Intent intent)
	{
		Message CmdMsg = new Message();
		CmdMsg.what = UnityAdaptActivity.MsgCmd.USBMsg.ordinal();
		// Any action other than attach gives 0; given the filter, that can only be detach.
		CmdMsg.arg1 = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()) ? 1 : 0;
		m_Handler.sendMessage(CmdMsg);
	}
}
