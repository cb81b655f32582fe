/*
 * Checks how attached USB devices are classified, and how a UVC camera is set up and handed to
 * native code. Devices are added one at a time through Host.attach, and each query reads the
 * shadow USB manager's current list, so later assertions see every device attached before them.
 * The "mcc999" qualifier selects resources for which the UVC open mode read from a string is 2.
 */
package com.selvalix.unityadapt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.HashMap;

/** Jobs 4 and 5: the device queries by SelvalixHelper.getDevInstall's rules, and the UVC set-up. */
@RunWith(RobolectricTestRunner.class)
public class DeviceQueryTest {
    @Test
    public void devicesAreSortedByVendorAndProduct() {
        UnityAdaptActivity activity = Host.launch();
        assertFalse(activity.HasSelvalixDevice());

        // Neither vendor 0x1234 nor the 0x2bc5/0x502 UVC camera makes HasSelvalixDevice true; the
        // UVC camera alone sets the current UVC type.
        UsbDevice other = Host.attach("/dev/bus/usb/001/003", 0x1234, 0x401);
        UsbDevice uvc = Host.attach("/dev/bus/usb/001/004", 0x2bc5, 0x502);
        assertFalse(activity.HasSelvalixDevice());
        assertEquals(SelvalixHelper.UVCType.LETV_UVC_2.ordinal(), activity.GetCurUVCType());
        assertEquals(SelvalixHelper.SensorType.NO_DEFINE_TYPE.ordinal(), activity.GetCurSensorType());

        // The 0x1d27/0x601 device counts as a sensor device but leaves the sensor type undefined.
        UsbDevice legacy = Host.attach("/dev/bus/usb/001/005", 0x1d27, 0x601);
        assertTrue(activity.HasSelvalixDevice());
        assertEquals(SelvalixHelper.SensorType.NO_DEFINE_TYPE.ordinal(), activity.GetCurSensorType());

        // The sensor list holds only the two sensor devices, keyed by device name, and the UVC
        // list holds only the UVC camera; the 0x2bc5/0x60f device sets the sensor type.
        UsbDevice sensor = Host.attach("/dev/bus/usb/001/006", 0x2bc5, 0x60f);
        HashMap<String, UsbDevice> sensors = PermissionGrant.m_SelvalixHelper.getDeviceList();
        assertEquals(2, sensors.size());
        assertSame(sensor, sensors.get(sensor.getDeviceName()));
        assertSame(legacy, sensors.get(legacy.getDeviceName()));
        assertFalse(sensors.containsValue(other));
        assertEquals(1, PermissionGrant.m_SelvalixHelper.getSelvalixUVCList().size());
        assertSame(uvc, PermissionGrant.m_SelvalixHelper.getSelvalixUVCList().get(0));
        assertEquals(SelvalixHelper.SensorType.ASTRA_PRO_PLUS_TYPE.ordinal(), activity.GetCurSensorType());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void uvcModeTwoFromTheStringAsksPermissionAndHandsTheDeviceToNative() {
        UnityAdaptActivity activity = Host.launch();
        UsbDevice uvc = Host.attach("/dev/bus/usb/001/007", 0x2bc5, 0x501);
        activity.HasSelvalixDevice();
        // Returns 1, passes the resolution and open mode 2 to native code, and requests permission
        // for the UVC device.
        assertEquals(1, activity.CreateUVCCamera(640, 480));
        assertTrue(Host.nativeCalled("SetResolution[640, 480]"));
        assertTrue(Host.nativeCalled("SetUVCOpenMode[2]"));
        assertSame(uvc, activity.GetGrant().m_CurRequestUVCCamera);

        // After the grant the device is opened, and its ids reach native code in decimal (0x2bc5
        // as 11205, 0x501 as 1281) together with the connection's file descriptor and the bus path
        // prefix.
        Host.answerPermission(uvc, true);
        int fd = activity.GetGrant().mUVCDeviceConnection.getFileDescriptor();
        assertTrue(Host.nativeCalled("OnGetPermission[11205, 1281, " + fd + ", 1, 7, /dev/bus/usb]"));

        // Clearing the log and the pending device lets the checks below show that mode 0 requests
        // no UVC permission.
        ShadowLog.clear();
        activity.GetGrant().m_CurRequestUVCCamera = null;
        activity.SettingUVCType(0);
        activity.CreateUVCCamera(320, 240);
        assertTrue(Host.nativeCalled("SetUVCOpenMode[0]"));
        assertNull(activity.GetGrant().m_CurRequestUVCCamera);
    }

    /**
     * Makes every openDevice call return null, so no connection can be made.
     */
    @Implements(UsbManager.class)
    public static class ShadowUnpluggedUsbManager extends ShadowUsbManager {
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) { return null; }
    }

    @Test
    @Config(qualifiers = "mcc999", shadows = ShadowUnpluggedUsbManager.class)
    public void uvcDeviceThatFailsToOpenIsNotHandedToNative() {
        UnityAdaptActivity activity = Host.launch();
        UsbDevice uvc = Host.attach("/dev/bus/usb/001/007", 0x2bc5, 0x501);
        activity.HasSelvalixDevice();
        activity.CreateUVCCamera(640, 480);
        Host.answerPermission(uvc, true);
        // Without a connection, OnGetPermission is never logged.
        assertTrue(ShadowLog.getLogsForTag(ShadowCallbackAdapt.TAG).stream().noneMatch(l -> l.msg.startsWith("OnGetPermission")));
    }

    @Test
    public void resolutionByString() {
        UnityAdaptActivity activity = Host.launch();
        // A "width,height" string sets both static sizes and returns 1; "640x480" does not parse,
        // so it returns 0 and the width stays 800.
        assertEquals(1, activity.CreateUVCCameraByString("800,600"));
        assertEquals(800, UnityAdaptActivity.UVCWidth);
        assertEquals(600, UnityAdaptActivity.UVCHeight);
        assertTrue(Host.nativeCalled("SetResolution[800, 600]"));
        assertEquals(0, activity.CreateUVCCameraByString("640x480"));
        assertEquals(800, UnityAdaptActivity.UVCWidth);
    }
}
