/*
 * Checks the flow that requestGrant starts: the runtime permission request, the USB permission
 * request for an attached sensor, and what each answer leads to. Host.attach adds a device to the
 * shadow USB manager, and Host.answerPermission sends the USB permission broadcast that the system
 * would send. Without a device a dialog appears, and an error reported by native code replaces the
 * scan with an error dialog.
 */
package com.selvalix.unityadapt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 2 and 3: requestGrant, the USB permission answer, and the no-device dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DevicePermissionTest {
    @Test
    public void grantedSensorIsOpenedAndReachesNativeInit() {
        UnityAdaptActivity activity = Host.launch();
        // A device with vendor 0x2bc5 and product 0x401 is picked up as the depth camera to
        // request.
        UsbDevice sensor = Host.attach("/dev/bus/usb/001/002", 0x2bc5, 0x401);
        activity.requestGrant();
        assertEquals(PermissionGrant.REQUEST_PERMISSION_READ_EXTERNAL, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertSame(sensor, activity.GetGrant().m_CurRequestDepthCamera);
        assertTrue(Host.logged("UnityAdaptAndroid", "manager.requestPermission End"));

        // A granted answer stores the device's ids on the activity and calls native init, and the
        // process stays alive.
        Host.answerPermission(sensor, true);
        assertEquals(0x401, activity.ProductId);
        assertEquals(0x2bc5, activity.VendorId);
        assertEquals(sensor.getDeviceId(), activity.DeviceId);
        assertTrue(Host.nativeCalled("init[]"));
        assertFalse(Host.killed());
    }

    @Test
    public void deniedPermissionExits() {
        UnityAdaptActivity activity = Host.launch();
        UsbDevice sensor = Host.attach("/dev/bus/usb/001/002", 0x2bc5, 0x401);
        activity.requestGrant();
        // A refusal kills the process without calling init.
        Host.answerPermission(sensor, false);
        assertFalse(Host.nativeCalled("init[]"));
        assertTrue(Host.killed());
    }

    @Test
    public void noDeviceDialogRescansUntilASensorIsPluggedInAndBackExits() {
        UnityAdaptActivity activity = Host.launch();
        activity.requestGrant();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = activity.m_NoDeviceDialog;
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // With no device attached, the positive button rescans and the dialog stays shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());

        // Once a sensor is attached, the same button finds it and dismisses the dialog.
        UsbDevice sensor = Host.attach("/dev/bus/usb/001/002", 0x2bc5, 0x401);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertSame(sensor, activity.GetGrant().m_CurRequestDepthCamera);
        assertFalse(dialog.getWindow().getDecorView().isAttachedToWindow());

        assertFalse(Host.killed());
        // Pressing Back on the dialog kills the process.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Host.killed());
    }

    @Implements(CallbackAdapt.class)
    public static class ShadowFailingNative {
        @Implementation
        protected static int checkError() { return -1; }
    }

    @Test
    @Config(shadows = ShadowFailingNative.class)
    public void nativeErrorShowsUnknownErrorDialogInsteadOfScanning() {
        UnityAdaptActivity activity = Host.launch();
        Host.attach("/dev/bus/usb/001/002", 0x2bc5, 0x401);
        activity.requestGrant();
        ShadowLooper.idleMainLooper();
        // When checkError reports an error, no device is requested even though one is attached.
        assertTrue(activity.m_UnknownErrorDialog.isShowing());
        assertEquals(null, activity.GetGrant().m_CurRequestDepthCamera);
    }
}
