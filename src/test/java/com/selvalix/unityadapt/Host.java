/*
 * Groups the host-side actions that the tests need on top of Robolectric: launching the activity
 * through its full setup, adding USB devices, broadcasting, answering the permission request, and
 * reading ShadowLog and ShadowProcess. broadcast idles the main looper after sending, so every
 * caller sees receivers and posted messages already run.
 */
package com.selvalix.unityadapt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** The host's side in tests: launching, USB devices, the system's permission answer, the log. */
final class Host {
    static UnityAdaptActivity launch() {
        return Robolectric.buildActivity(UnityAdaptActivity.class).setup().get();
    }

    static UsbDevice attach(String name, int vendorId, int productId) {
        // Only the name, vendor and product vary; the other builder arguments are fixed values,
        // and the device has no configurations.
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[0], "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String p) { return "serial"; }
                });
        // The true flag also gives the app permission for the device in the shadow manager.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        return device;
    }

    static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    static void answerPermission(UsbDevice device, boolean granted) {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // The action is the package name plus ".USB_PERMISSION", and the intent is limited to this
        // package, which is the action the activity's permission receiver is registered for.
        broadcast(new Intent(packageName + ".USB_PERMISSION").setPackage(packageName)
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    static boolean hasReceiverFor(String action) {
        Application app = RuntimeEnvironment.getApplication();
        // Any non-null receiver that matches the action counts; receivers are not told apart by
        // class.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(action))) {
            if (receiver != null) return true;
        }
        return false;
    }

    /** Whether the stand-in of the native library logged this call, e.g. "init[]". */
    static boolean nativeCalled(String call) {
        return logged(ShadowCallbackAdapt.TAG, call);
    }

    /**
     * Matches the whole message exactly under one tag, not a substring.
     */
    static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    static boolean killed() {
        return ShadowProcess.wasKilled(Process.myPid());
    }
}
