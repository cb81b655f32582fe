/*
 * Launches the activity once and checks what onCreate sets up: the static instance, the crash
 * handler, the home-key service start request, both no-device dialogs, the grant object, a copied
 * ini file and three broadcast receivers.
 */
package com.selvalix.unityadapt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** The host launches UnityAdaptActivity as Unity's launcher does; onCreate sets its parts going. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchSetsUpHandlersDialogsServiceAndDeviceHelper() throws Exception {
        UnityAdaptActivity activity = Host.launch();
        Application app = RuntimeEnvironment.getApplication();

        assertSame(activity, UnityAdaptActivity.m_Instance);
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertEquals(HomeKeyService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        assertNotNull(activity.m_NoDeviceDialog);
        // In the second no-device dialog, the device text is shown and the title view is gone;
        // both views are found by resource name through ResourceUtil.
        Dialog obDialog = activity.m_NoDeviceObDialog.getDialog();
        TextView deviceText = obDialog.findViewById(ResourceUtil.getId(activity, "custom_device_text"));
        assertEquals(View.VISIBLE, deviceText.getVisibility());
        assertEquals(View.GONE, obDialog.findViewById(ResourceUtil.getId(activity, "dialog_title")).getVisibility());

        assertSame(activity.GetGrant(), activity.m_Grant);
        // The file is read from the app's private files directory, and only its first line is
        // checked.
        try (BufferedReader copied = new BufferedReader(new InputStreamReader(activity.openFileInput("test.ini")))) {
            assertEquals("[Log]", copied.readLine());
        }
        // Each action must have at least one receiver registered in the application.
        assertTrue(Host.hasReceiverFor("selvalix_account_receiver"));
        assertTrue(Host.hasReceiverFor(app.getPackageName() + ".USB_PERMISSION"));
        assertTrue(Host.hasReceiverFor(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }
}
