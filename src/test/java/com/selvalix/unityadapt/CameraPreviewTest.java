/*
 * Runs the camera preview path on Robolectric's shadow camera. startPreview registers camera 0,
 * launches, sets the resolution from a "width,height" string, starts preview and idles the main
 * looper. The first test follows the buffers through a frame into the activity's copy, then
 * through a camera server death and a stop; the second stops through a handler message and then
 * restarts.
 */
package com.selvalix.unityadapt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Job 6: StartPreview to StopPreview through NV21CameraHelper and CameraNative. */
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    static UnityAdaptActivity startPreview(String resolution) {
        // Registers camera 0 so that opening a camera can succeed.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        UnityAdaptActivity activity = Host.launch();
        activity.CreateUVCCameraByString(resolution);
        activity.StartPreview();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Collects the direct SurfaceView children of the content view; this is how the tests see a
     * preview view being added or removed.
     */
    static List<SurfaceView> previewViews(UnityAdaptActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<SurfaceView> views = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); ++i) {
            if (content.getChildAt(i) instanceof SurfaceView) views.add((SurfaceView) content.getChildAt(i));
        }
        return views;
    }

    @Test
    public void previewFramesReachNativeAndACameraServerDeathRecreatesTheCamera() {
        UnityAdaptActivity activity = startPreview("64,48");
        Camera camera = CameraNative.Instance.mCamera;
        assertEquals(ImageFormat.NV21, camera.getParameters().getPreviewFormat());
        assertEquals(64, camera.getParameters().getPreviewSize().width);
        assertEquals(48, camera.getParameters().getPreviewSize().height);
        // Four callback buffers are queued, each sized for NV21: 64 * 48 * 3 / 2 = 4608 bytes, a
        // full-size luma plane plus a half-size chroma plane.
        List<byte[]> buffers = new ArrayList<>(shadowOf(camera).getAddedCallbackBuffers());
        assertEquals(4, buffers.size());
        assertEquals(64 * 48 * 3 / 2, buffers.get(3).length);
        // nativeGetByteArray returns the queued buffer for indexes 0 to 3 and null past the end.
        assertSame(buffers.get(3), CameraNative.nativeGetByteArray(3));
        assertNull(CameraNative.nativeGetByteArray(4));

        SurfaceView preview = previewViews(activity).get(0);
        assertEquals(1, preview.getLayoutParams().width);
        // Robolectric never creates a real surface, so each registered callback is told of one by
        // hand, after which preview is running.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertTrue(shadowOf(camera).isPreviewing());
        // A marked byte lets the copy read below be matched to this exact buffer.
        buffers.get(0)[7] = 42;
        shadowOf(camera).invokePreviewCallback(buffers.get(0));
        // The frame is passed on with its length, 4608, and a second argument of 0.
        assertTrue(Host.nativeCalled("UpdateJAVANV21Buffer[4608, 0]"));
        byte[] frame = new byte[4608];
        activity.GetUVCData(frame);
        assertArrayEquals(buffers.get(0), frame);
        assertTrue(activity.GetUVCDataUpdateTime() > 0);
        // Once the frame is handled, the same buffer is queued again as the fifth added buffer.
        assertSame(buffers.get(0), shadowOf(camera).getAddedCallbackBuffers().get(4));

        // The camera's stored error callback is fetched by reflection and fired with
        // CAMERA_ERROR_SERVER_DIED; the old camera is released, and a new one opens with the same
        // 64-pixel width and is already previewing.
        Camera.ErrorCallback errorCallback = ReflectionHelpers.getField(camera, "mErrorCallback");
        errorCallback.onError(Camera.CAMERA_ERROR_SERVER_DIED, camera);
        Camera recreated = CameraNative.Instance.mCamera;
        assertTrue(shadowOf(camera).isReleased());
        assertNotSame(camera, recreated);
        assertEquals(64, recreated.getParameters().getPreviewSize().width);
        assertTrue(shadowOf(recreated).isPreviewing());

        activity.StopPreview();
        assertTrue(shadowOf(recreated).isReleased());
        assertNull(activity.m_NV21CameraHelper);
        assertTrue(previewViews(activity).isEmpty());
    }

    @Test
    public void stopMessageTearsDownAndARestartAddsOnePreviewView() {
        UnityAdaptActivity activity = startPreview("32,24");
        Camera camera = CameraNative.Instance.mCamera;
        NV21CameraHelper helper = activity.m_NV21CameraHelper;
        Message stop = new Message();
        stop.what = UnityAdaptActivity.MsgCmd.StopUVCCamera.ordinal();
        // The StopUVCCamera message releases the camera, drops the helper and its view, and also
        // removes the helper from the lifecycle listeners.
        UnityAdaptActivity.GetHandler().sendMessage(stop);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(activity.m_NV21CameraHelper);
        assertFalse(activity.m_MainActivityListeners.contains(helper));
        assertTrue(previewViews(activity).isEmpty());

        // Restarting after a stop leaves exactly one preview view, so the old view is not left
        // behind.
        activity.StartPreview();
        ShadowLooper.idleMainLooper();
        assertEquals(1, previewViews(activity).size());
    }
}
