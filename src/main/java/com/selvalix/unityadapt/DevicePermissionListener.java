/*
 * Callbacks reporting whether access to a USB device was granted or denied.
 */
package com.selvalix.unityadapt;

import android.hardware.usb.UsbDevice;

public interface DevicePermissionListener {

    void onDevicePermissionGranted(final UsbDevice usbDevice);

    void onDevicePermissionDenied(final UsbDevice usbDevice);
}
