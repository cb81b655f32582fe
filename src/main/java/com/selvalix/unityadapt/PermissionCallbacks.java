/*
 * Receives the result of a USB device permission request; a denial carries no device.
 */
package com.selvalix.unityadapt;

import android.hardware.usb.UsbDevice;

public interface PermissionCallbacks
{
	void onDevicePermissionGranted(UsbDevice rDevice);
	void onDevicePermissionDenied();
}
