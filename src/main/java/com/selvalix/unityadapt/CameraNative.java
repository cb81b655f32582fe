/*
 * Opens an Android Camera, trying ID 0 and then 1, and sets up an NV21 preview at the requested
 * size and frame rate. Each preview frame is handed to native code through CallbackAdapt. Init
 * stores the settings, opens the camera, builds the preview and error callbacks, then allocates
 * and queues the callback buffers; startPreview must follow. Two buffer modes share curWriteIndex,
 * which the native DoSwapBuffer returns to say which buffer comes next. The last constructed
 * object sits in the static Instance, so native code can fetch buffers and start or stop preview
 * through the static methods.
 */
package com.selvalix.unityadapt;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class CameraNative
{
    private static final String TAG = CameraNative.class.getSimpleName();
    protected Camera mCamera;
    protected Camera.PreviewCallback mPreviewCallBack;
    protected Camera.ErrorCallback mErrorCallback;
    /**
     * Set only after initTextureNotDisplay has attached the buffers and callbacks.
     */
    protected boolean initialization = false;
    /**
     * Preview buffers, each width * height * 3 / 2 bytes. There are two in direct-buffer mode, and
     * the array is replaced by four in the other mode.
     */
    private byte[][] mPreBuffers = new byte[2][];
    private ByteBuffer[] mPreDirectBuffers = new ByteBuffer[2]; // 锁定在内存的缓存
    /**
     * Read by initDataCallBack and initTextureNotDisplay to pick the buffer mode, so it must be
     * set before Init.
     */
    boolean IsUsingDirectBuffer = false;
    SurfaceHolder mHolder= null;
    int mWidth; int mHeight; int mFps;
    /**
     * Buffer index from the most recent DoSwapBuffer call. It is shared by both preview callbacks,
     * RefreshCallBack and RecreateCamera.
     */
    int curWriteIndex = 0;
    /**
     * Wall-clock time in milliseconds when a buffer was last handed back to the camera. It is
     * static and volatile so other threads can poll it to see whether frames still arrive.
     */
    public static volatile long lastUpdateTime = 0;

    /**
     * Each new object replaces the static Instance used by nativeGetByteArray.
     */
    public CameraNative()
    {
        Instance = this;
    }

    /**
     * Returns true only if a camera is still open after setup. initTextureNotDisplay releases the
     * camera on failure, so a rejected resolution also gives false. A camera that is already open
     * is reused and only reconfigured.
     */
    public boolean Init( int Width, int Height, int Fps )
    {
        mWidth = Width; mHeight = Height; mFps = Fps;
        Camera.getNumberOfCameras();
        if (mCamera == null )
        {
            try {
                // Camera.open throws instead of returning null on failure, so each attempt is
                // wrapped. Camera 1 is tried only while mCamera is still null.
                mCamera = Camera.open(0);
            }catch (Exception e)
            {
                Log.e(TAG, "", e.fillInStackTrace());
            }

            if( mCamera == null )
            {
                try {
                    mCamera = Camera.open(1);
                } catch (Exception e) {
                    Log.e(TAG, "", e.fillInStackTrace());
                }
            }
        }

        if (mCamera != null)
        {
            initDataCallBack();
            initTextureNotDisplay();
        }
        return mCamera != null;
    }

    /**
     * Keeps the holder so RecreateCamera can reattach the same display. Needs mCamera from Init.
     */
    public void setPreviewDisplay( SurfaceHolder surfaceHolder )
    {
        try
        {
            mHolder = surfaceHolder;
            mCamera.setPreviewDisplay(surfaceHolder);
        }
        catch (IOException ioe)
        {
            Log.d(TAG, "setPreviewDisplay exception");
        }
    }

    /**
     * Feeds the camera again after frame delivery has stalled. It asks native code for the next
     * index, stamps lastUpdateTime and requeues that buffer.
     */
    void RefreshCallBack()
    {
        if(mCamera == null)
            return;
        Log.d(TAG, "RefreshCallBack Call this function when the UVC buffer list is empty for a moment.");
        curWriteIndex = CallbackAdapt.DoSwapBuffer();
        lastUpdateTime = System.currentTimeMillis();
        mCamera.addCallbackBuffer(mPreBuffers[curWriteIndex]);
    }

    /**
     * Reopens the camera from scratch and reapplies the preview size. It requeues buffers for the
     * current mode, reattaches the callbacks and the stored holder, and restarts preview. It
     * reuses the arrays from initTextureNotDisplay, which therefore must have run earlier.
     */
    void RecreateCamera()
    {
        Log.d(TAG, "Camera Recreate Start");
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }

        Camera.getNumberOfCameras();

        try {
            mCamera = Camera.open(0);
        }catch (Exception e)
        {
            Log.e(TAG, "Camera Recreate Error:", e.fillInStackTrace());
        }

        if( mCamera == null )
        {
            try {
                mCamera = Camera.open(1);
            }catch (Exception e)
            {
                Log.e(TAG, "Camera Recreate Error:", e.fillInStackTrace());
            }
        }

        if(mCamera== null)
        {
            Log.e(TAG, "Camera Recreate Failed!!");
            return;
        }

        Camera.Parameters curParameters = mCamera.getParameters();
        curParameters.setPreviewSize(mWidth, mHeight);
        mCamera.setParameters(curParameters);
        curWriteIndex = CallbackAdapt.DoSwapBuffer();
        if( IsUsingDirectBuffer )
        {
            mCamera.addCallbackBuffer(mPreBuffers[curWriteIndex]);
            mCamera.setPreviewCallbackWithBuffer(mPreviewCallBack);
            mCamera.setErrorCallback(mErrorCallback);
        }
        else {
            // Queues all four buffers, matching the allocation in initTextureNotDisplay.
            mCamera.addCallbackBuffer(mPreBuffers[0]);
            mCamera.addCallbackBuffer(mPreBuffers[1]);
            mCamera.addCallbackBuffer(mPreBuffers[2]);
            mCamera.addCallbackBuffer(mPreBuffers[3]);
            mCamera.setPreviewCallbackWithBuffer(mPreviewCallBack);
            mCamera.setErrorCallback(mErrorCallback);
        }

        try
        {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        }
        catch (Exception e)
        {
            Log.e(TAG, "CameraError", e.fillInStackTrace());
        }
        Log.d(TAG, "Camera Recreate End");
    }

    /**
     * Builds each callback only once, so later calls keep the existing ones even if
     * IsUsingDirectBuffer has changed.
     */
    protected void initDataCallBack()
    {
        Log.d(TAG, "initDataCallBack");
        CallbackAdapt.debug("initDataCallBack");
        if (mPreviewCallBack == null) {
            if (IsUsingDirectBuffer) {
                mPreviewCallBack = new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        try
                        {
                            // In direct mode native code reads the direct buffers itself. This
                            // callback ignores data; it only swaps, raises the data-ready flag and
                            // queues the buffer native code picked.
                            curWriteIndex = CallbackAdapt.DoSwapBuffer();
                            CallbackAdapt.SetIsCanGetData(true);
                            if(mPreBuffers[curWriteIndex] == null) {
                                CallbackAdapt.debug("mPreBuffers:" + curWriteIndex + "is null!!!");
                            }

                            lastUpdateTime = System.currentTimeMillis();
                            mCamera.addCallbackBuffer(mPreBuffers[curWriteIndex]);
                        }
                        catch (Exception e)
                        {
                            String ErrorMsg = "onPreviewFrame:" + e.getMessage();
                            Log.e(TAG, ErrorMsg);
                            CallbackAdapt.debug(ErrorMsg);
                            e.printStackTrace();
                        }
                    }
                };
            } else {
                mPreviewCallBack = new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        // Locks on the anonymous callback object, so only concurrent calls into
                        // this same callback are serialized.
                        synchronized (this) {
                            try {
                                // Copies the frame to native code under the index from before the
                                // swap and keeps a Java copy for UnityAdaptActivity. It then swaps
                                // and requeues the very array the camera just filled, so all four
                                // buffers keep circulating.
                                CallbackAdapt.UpdateJAVANV21Buffer(data, curWriteIndex);
                                UnityAdaptActivity.ms_CameraData = data.clone();
                                curWriteIndex = CallbackAdapt.DoSwapBuffer();
                                CallbackAdapt.SetIsCanGetData(true);

                                lastUpdateTime = System.currentTimeMillis();
                                mCamera.addCallbackBuffer(data);
                            } catch (Exception e) {
                                String ErrorMsg = "onPreviewFrame:" + e.getMessage();
                                Log.e(TAG, ErrorMsg);
                                CallbackAdapt.debug(ErrorMsg);
                                e.printStackTrace();
                            }
                        }
                    }
                };
            }
        }
        if (mErrorCallback == null)
        {
            mErrorCallback = new Camera.ErrorCallback()
            {
                @Override
                public void onError(int error, Camera camera)
                {
                    switch (error)
                    {
                        case Camera.CAMERA_ERROR_UNKNOWN:
                            String ErrorMsg = "Selvalix UVC Camera Error: CAMERA_ERROR_UNKNOWN";
                            Log.e(TAG, ErrorMsg);
                            CallbackAdapt.debug(ErrorMsg);
                            break;
                        // Once the media server dies this Camera object is unusable, so it is
                        // released and rebuilt through RecreateCamera.
                        case Camera.CAMERA_ERROR_SERVER_DIED:
                            ErrorMsg = "Selvalix UVC Camera Error: CAMERA_ERROR_SERVER_DIED";
                            Log.e(TAG, ErrorMsg);
                            CallbackAdapt.debug(ErrorMsg);
                            // reset camera when camera server died;

                            if(mCamera != null) {
                                mCamera.release();
                                mCamera = null;
                            }
                            RecreateCamera();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    public static CameraNative Instance = null;
    /**
     * Returns null before any object exists or when Index is past the array. Valid indices are 0–1
     * in direct mode and 0–3 in the other mode.
     */
    public static byte[] nativeGetByteArray(int Index)
    {
        if(Instance == null)
            return null;
        if (Index >= Instance.mPreBuffers.length)
            return null;
        return Instance.mPreBuffers[Index];
    }

    /**
     * Applies the fps range, NV21 format and preview size, then allocates buffers for the chosen
     * mode and attaches the callbacks. Returns false and releases the camera if the parameters are
     * rejected or buffer setup throws. A failure to set the fps range is only logged.
     */
    public boolean initTextureNotDisplay() {
        if (mCamera == null) {
            return false;
        }
        Camera.Parameters curParameters = mCamera.getParameters();
        try
        {
            List<int[]> fpsRange = curParameters.getSupportedPreviewFpsRange();
            int chosen = 0;
            // Keeps the last supported range containing the target, in the API's units of fps *
            // 1000. For example, mFps 30 gives 30000, and the ranges [15000,30000] then
            // [30000,30000] select the second. With no match, index 0 is used.
            for (int i = 0; i < fpsRange.size(); i++) {
                Log.v(TAG, "FPS range " + fpsRange.get(i)[0] + " " + fpsRange.get(i)[1] + " " + fpsRange.size());
                if (fpsRange.get(i)[0] <= mFps * 1000 && mFps * 1000 <= fpsRange.get(i)[1])
                    chosen = i;
            }
            curParameters.setPreviewFpsRange(fpsRange.get(chosen)[0], fpsRange.get(chosen)[1]);
        }
        catch (Exception e)
        {
            Log.e(TAG, "setPreviewFpsRange Failed: " + e.getMessage());
        }
        // NV21 takes 12 bits per pixel, hence the buffer size width * height * 3 / 2. For example,
        // 640x480 gives 460800 bytes.
        curParameters.setPreviewFormat(ImageFormat.NV21);
        curParameters.setPreviewSize(mWidth, mHeight);
        try
        {
            mCamera.setParameters(curParameters);
            CallbackAdapt.debug("UVC Resolution set to :" + mWidth + " x " + mHeight);
       }
       catch (Exception e)
       {
            Log.e(TAG, "Resolution " + mWidth + " x " + mHeight + " is not supported!");
            CallbackAdapt.debug("Resolution " + mWidth + " x " + mHeight + " is not supported!");
            releaseCamera();
            return false;
       }
        try
        {
            CallbackAdapt.SetIsUsingDirectBuffer(IsUsingDirectBuffer);
            if (IsUsingDirectBuffer) {
                mPreDirectBuffers[0] = ByteBuffer.allocateDirect(mWidth * mHeight * 3 / 2);
                mPreDirectBuffers[1] = ByteBuffer.allocateDirect(mWidth * mHeight * 3 / 2);
                mPreBuffers[0] = mPreDirectBuffers[0].array();
                mPreBuffers[1] = mPreDirectBuffers[1].array();

                // Native code receives both direct buffers and returns the index of the one to
                // give the camera first.
                CallbackAdapt.SetSwapBuffer(mPreDirectBuffers[0], mPreDirectBuffers[1]);
                curWriteIndex = CallbackAdapt.DoSwapBuffer();

                mCamera.addCallbackBuffer(mPreBuffers[curWriteIndex]);
                mCamera.setPreviewCallbackWithBuffer(mPreviewCallBack);
            } else {
                mPreBuffers = new byte[4][];
                mPreBuffers[0] = new byte[(mWidth * mHeight * 3 / 2)];
                mPreBuffers[1] = new byte[(mWidth * mHeight * 3 / 2)];
                mPreBuffers[2] = new byte[(mWidth * mHeight * 3 / 2)];
                mPreBuffers[3] = new byte[(mWidth * mHeight * 3 / 2)];

                // All four buffers are queued so the camera can fill ahead. The index returned
                // here is the one the first callback passes to UpdateJAVANV21Buffer.
                curWriteIndex = CallbackAdapt.DoSwapBuffer();
                mCamera.addCallbackBuffer(mPreBuffers[0]);
                mCamera.addCallbackBuffer(mPreBuffers[1]);
                mCamera.addCallbackBuffer(mPreBuffers[2]);
                mCamera.addCallbackBuffer(mPreBuffers[3]);
                mCamera.setPreviewCallbackWithBuffer(mPreviewCallBack);
            }

            mCamera.setErrorCallback(mErrorCallback);

            initialization = true;
            return true;
        } catch (Exception e) {
            releaseCamera();
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Requires the camera opened by Init.
     */
    public void startPreview()
    {
        Log.e(TAG, "Camera startPreview");
        mCamera.startPreview();
    }

    /**
     * Clears the native data-ready flag even when no camera is open.
     */
    public void stopPreview()
    {
        if(mCamera!= null)
        {
            mCamera.stopPreview();
        }
        CallbackAdapt.SetIsCanGetData(false);
    }

    /**
     * The native swap buffers are removed first. The preview callback is detached before stopping,
     * so no frame arrives while the camera is released. Exceptions go to native debug output
     * instead of propagating.
     */
    protected void releaseCamera()
    {
        try
        {
            CallbackAdapt.RemoveSwapBuffer();
            if( mCamera != null )
            {
                mCamera.setPreviewCallbackWithBuffer(null);
                Log.d(TAG, "UVC Camera.setPreviewCallbackWithBuffer");

                mCamera.stopPreview();
                Log.d(TAG, "UVC Camera.stopPreview");

                mCamera.release();
                Log.d(TAG, "UVC Camera.release");
                mCamera = null;
            }
        }
        catch (Exception e)
        {
            CallbackAdapt.debug("UVC Camera Release Exception:" + e.toString());
        }
    }

    /**
     * Called from native code on any thread. It posts StartUVCCamera to the activity's handler, so
     * the start runs on that handler's thread.
     */
    public static void nativeCallStartPreview()
    {
        Log.d(TAG, "native call StartPreview");

        Message CmdMsg = new Message();
        CmdMsg.what = UnityAdaptActivity.MsgCmd.StartUVCCamera.ordinal();
        UnityAdaptActivity.GetHandler().sendMessage(CmdMsg);
    }

    /**
     * Destroys the activity's m_NV21CameraHelper on the calling thread and clears the reference.
     * It does nothing when the activity or helper is absent.
     */
    public static void nativeCallStopPreview()
    {
        Log.d(TAG, "native call StopPreview");
        CallbackAdapt.debug("native call StopPreview");
        if (UnityAdaptActivity.m_Instance != null && UnityAdaptActivity.m_Instance.m_NV21CameraHelper != null)
        {
            UnityAdaptActivity.m_Instance.m_NV21CameraHelper.onDestroy();
            UnityAdaptActivity.m_Instance.m_NV21CameraHelper = null;
        }
    }
}
