/*
 * Drives the launched activity with broadcasts, key events and lifecycle calls, and reads
 * Robolectric's ShadowLog to see what reached native code and Unity. Host.broadcast idles the main
 * looper after each send, so receivers and handler messages have run before each assertion.
 */
package com.selvalix.unityadapt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Jobs 7 to 10 and 13: home key, account token, USB attach/detach, key state and lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class ActivityEventsTest {
    /**
     * Counts all "homeKeyDown[]" lines under ShadowCallbackAdapt.TAG logged so far in the test,
     * not just those since the last call, so the checks compare running totals.
     */
    static long homeKeyDowns() {
        return ShadowLog.getLogsForTag(ShadowCallbackAdapt.TAG).stream().filter(l -> l.msg.equals("homeKeyDown[]")).count();
    }

    @Test
    public void homeKeyBroadcastsReachNativeThroughTheStartedService() {
        Host.launch();
        // Cleared so that only the service created below can set Instance.
        HomeKeyService.Instance = null;
        // Launch only records the start request; the service is then built from that recorded
        // intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        HomeKeyService service = Robolectric.buildService(HomeKeyService.class, started).create().get();
        assertSame(service, HomeKeyService.Instance);

        // The reasons "homekey" and "recentapps" each count as one press, giving 1 and then 2.
        Host.broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertEquals(1, homeKeyDowns());
        Host.broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        assertEquals(2, homeKeyDowns());
        // Neither "globalactions" nor specialKey 4 adds a press, so the total stays 2 until
        // specialKey 3 makes it 3.
        Host.broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "globalactions"));
        Host.broadcast(new Intent("com.android.sky.SendHotKey").putExtra("specialKey", 4));
        assertEquals(2, homeKeyDowns());
        Host.broadcast(new Intent("com.android.sky.SendHotKey").putExtra("specialKey", 3));
        assertEquals(3, homeKeyDowns());
        // After the first service is destroyed, a newly created one takes over Instance and its
        // receiver still delivers presses, giving 4.
        service.onDestroy();
        assertSame(Robolectric.buildService(HomeKeyService.class).create().get(), HomeKeyService.Instance);
        Host.broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertEquals(4, homeKeyDowns());

        // With neither an activity instance nor a service instance left, a newly created service
        // stops itself.
        UnityAdaptActivity.m_Instance = null;
        HomeKeyService.Instance = null;
        assertTrue(shadowOf(Robolectric.buildService(HomeKeyService.class).create().get()).isStoppedBySelf());
    }

    @Test
    public void accountTokenUsbStateAndKeyState() {
        UnityAdaptActivity activity = Host.launch();
        activity.GetToken();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("selvalix_account_request", sent.get(sent.size() - 1).getAction());
        Host.broadcast(new Intent("selvalix_account_receiver").putExtra("account_token", "t0k"));
        assertTrue(Host.logged("Unity", "UnitySendMessage HttpAccountManager.GetTokenInfo(t0k)"));
        // The token may appear only under the "Unity" tag; if any other tag logs it, the test
        // fails.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("t0k") && !l.tag.equals("Unity")));
        Host.broadcast(new Intent("selvalix_account_receiver"));
        assertTrue(Host.logged("Unity", "UnitySendMessage HttpAccountManager.GetTokenInfo()"));

        // Attach and detach reach the activity as handler messages and are logged as "USB ON" and
        // "USB OFF".
        Host.broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertTrue(Host.logged("USB", "USB ON"));
        assertFalse(Host.logged("USB", "USB OFF"));
        Host.broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertTrue(Host.logged("USB", "USB OFF"));

        // Down and up events set and clear the state that the static GetIsKeyCodeDown reads for
        // that key code.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(UnityAdaptActivity.GetIsKeyCodeDown(KeyEvent.KEYCODE_BUTTON_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        assertFalse(UnityAdaptActivity.GetIsKeyCodeDown(KeyEvent.KEYCODE_BUTTON_A));
    }

    /**
     * Records callbacks in call order; the result entry carries its request code, so "result 1"
     * means REQUEST_SYSTEM_ALERT_WINDOW is 1.
     */
    static class RecordingListener implements MainActivityListener {
        final List<String> calls = new ArrayList<>();
        public void onCreate(Bundle savedInstanceState) { calls.add("create"); }
        public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode); }
        public void onPause() { calls.add("pause"); }
        public void onResume() { calls.add("resume"); }
        public void onPostCreate(Bundle savedInstanceState) { calls.add("postCreate"); }
        public void onDestroy() { calls.add("destroy"); }
    }

    @Test
    public void lifecycleReachesRegisteredListenersAndThePauseFlag() {
        ActivityController<UnityAdaptActivity> controller = Robolectric.buildActivity(UnityAdaptActivity.class);
        UnityAdaptActivity activity = controller.get();
        RecordingListener kept = new RecordingListener();
        RecordingListener dropped = new RecordingListener();
        activity.RegMainActivityListeners(kept);
        activity.RegMainActivityListeners(dropped);
        controller.setup();
        assertFalse(activity.m_IsInPause);
        controller.pause();
        assertTrue(activity.m_IsInPause);
        // A cancelled answer to the overlay permission request is logged as a failure and is still
        // forwarded to every registered listener.
        shadowOf(activity).callOnActivityResult(SpecialPermissionRequest.REQUEST_SYSTEM_ALERT_WINDOW, Activity.RESULT_CANCELED, null);
        assertTrue(Host.logged("selvalix", "REQUEST_SYSTEM_ALERT_WINDOW Failed!"));
        // Unregistering one listener before destroy leaves only the kept one receiving "destroy",
        // so the two expected lists differ by just that entry.
        activity.UnRegMainActivityListeners(dropped);
        controller.destroy();
        assertEquals(List.of("create", "postCreate", "resume", "pause", "result 1", "destroy"), kept.calls);
        assertEquals(List.of("create", "postCreate", "resume", "pause", "result 1"), dropped.calls);
    }
}
