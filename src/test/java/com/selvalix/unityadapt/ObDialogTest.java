/*
 * Exercises ObDialog under Robolectric on an activity launched through Host. One test runs under
 * the mcc999 resource qualifier. There, requesting a grant with no sensor attached shows the
 * ObDialog no-device dialog rather than m_NoDeviceDialog. Confirm rescans and hands a newly
 * attached sensor to the grant, while cancel and Back kill the process. The other tests check
 * which views the default and tutorial variants show, the check-box listener, and how onHover
 * marks the button under a screen point.
 */
package com.selvalix.unityadapt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.hardware.usb.UsbDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** Job 3: the ObDialog no-device variant (string IsADNoDeviceDlg true) and ObDialog's other variants. */
@RunWith(RobolectricTestRunner.class)
public class ObDialogTest {
    /**
     * Resolves the id from the resource name at run time with ResourceUtil.getId against the
     * dialog's context, then searches that dialog's view tree.
     */
    static View find(Dialog dialog, String name) {
        return dialog.findViewById(ResourceUtil.getId(dialog.getContext(), name));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void deviceVariantRescansOnConfirmAndExitsOnCancelOrBack() {
        UnityAdaptActivity activity = Host.launch();
        activity.requestGrant();
        // Runs pending main-looper tasks before the two dialogs are checked.
        ShadowLooper.idleMainLooper();
        Dialog dialog = activity.m_NoDeviceObDialog.getDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.m_NoDeviceDialog.isShowing());

        // No device is attached yet, so confirm leaves the dialog open.
        find(dialog, "dialog_confirm").performClick();
        assertTrue(dialog.isShowing());
        // The second confirm must pick up this very device object as the grant's current depth
        // camera and close the dialog.
        UsbDevice sensor = Host.attach("/dev/bus/usb/001/002", 0x2bc5, 0x401);
        find(dialog, "dialog_confirm").performClick();
        assertSame(sensor, activity.GetGrant().m_CurRequestDepthCamera);
        assertFalse(dialog.isShowing());

        // Cancel is clicked on the already hidden dialog; its listener still runs and the process
        // is reported killed.
        find(dialog, "dialog_cancel").performClick();
        assertTrue(Host.killed());
        // Clears the recorded kill so the Back check below proves its own kill, not the one left
        // by cancel.
        ShadowProcess.clearKilledProcesses();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Host.killed());
    }

    @Test
    public void defaultAndTutorialVariantsAndTheCheckBoxListener() {
        UnityAdaptActivity activity = Host.launch();
        Dialog plain = new ObDialog(activity, ObDialog.OB_DIALOG_DEFAULT, "title", "content").getDialog();
        assertEquals("title", ((TextView) find(plain, "dialog_title")).getText().toString());
        // The default variant hides the tutorial area, the check box and the device image.
        assertEquals(View.GONE, find(plain, "custom_tutorial").getVisibility());
        assertEquals(View.GONE, find(plain, "checkBox").getVisibility());
        assertEquals(View.GONE, find(plain, "custom_device_image").getVisibility());

        ObDialog tutorial = new ObDialog(activity, ObDialog.OB_DIALOG_TUTORIAL, "title", "content");
        // A one-element array lets the lambda write a result that the test reads afterwards.
        final boolean[] checked = {false};
        tutorial.setOnCheckBoxListener((button, isCheck) -> checked[0] = isCheck);
        assertEquals(View.VISIBLE, find(tutorial.getDialog(), "custom_tutorial").getVisibility());
        ((CheckBox) find(tutorial.getDialog(), "checkBox")).setChecked(true);
        assertTrue(checked[0]);
    }

    @Test
    public void hoverMarksTheButtonUnderThePoint() {
        ObDialog obDialog = new ObDialog(Host.launch(), ObDialog.OB_DIALOG_DEFAULT, "title", "content");
        // Showing the dialog and idling the looper lets layout run; without it the buttons have
        // zero size, which the halfWidth check catches.
        obDialog.getDialog().show();
        ShadowLooper.idleMainLooper();
        int[] cancel = new int[2];
        obDialog.mCancel.getLocationOnScreen(cancel);
        int[] confirm = new int[2];
        obDialog.mConfirm.getLocationOnScreen(confirm);
        int halfWidth = obDialog.mCancel.getWidth() / 2;
        int halfHeight = obDialog.mCancel.getHeight() / 2;
        assertTrue(halfWidth > 0);

        // Points at each button's centre, using cancel's half size for both buttons.
        obDialog.onHover(cancel[0] + halfWidth, cancel[1] + halfHeight);
        assertTrue(obDialog.mIsCancelHovered);
        assertFalse(obDialog.mIsConfirmHovered);
        obDialog.onHover(confirm[0] + halfWidth, confirm[1] + halfHeight);
        assertFalse(obDialog.mIsCancelHovered);
        assertTrue(obDialog.mIsConfirmHovered);
        // Moves to x plus twice halfWidth, which is the confirm button's right edge when its width
        // is even (a width of 200 gives halfWidth 100, so x+200); that point must not mark
        // confirm.
        obDialog.onHover(confirm[0] + 2 * halfWidth, confirm[1] + halfHeight);
        assertFalse(obDialog.mIsConfirmHovered);
    }
}
