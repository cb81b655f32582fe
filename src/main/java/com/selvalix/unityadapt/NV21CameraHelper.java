/*
 * Opens a native camera at UnityAdaptActivity.UVCWidth by UVCHeight and gives it a 1x1 pixel
 * SurfaceView added to the activity's content, so the preview has a display surface. onInit must
 * run first. It builds the camera and view and registers this object as a lifecycle listener with
 * UnityAdaptActivity.m_Instance. When the surface is created, the holder callback attaches it and
 * starts the preview. onDestroy removes the view, releases the camera and unregisters the
 * listener, and the other lifecycle callbacks do nothing.
 */
package com.selvalix.unityadapt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class NV21CameraHelper implements MainActivityListener {
    private static String TAG = NV21CameraHelper.class.getSimpleName();
    private SurfaceView mSvPreview = null;
    private CameraNative mCameraNative = null;
    private WindowManager mWm;
    Activity mActivityContext = null;

    /**
     * When false, no holder callback is added, so this class never attaches the surface or starts
     * the preview.
     */
    boolean IsGetPreviewCallBack = true;
    /**
     * Set true once surfaceCreated has started the preview.
     */
    boolean IsSurfaceCreated = false;

    public void onInit(Activity MainActivity) {
        mActivityContext = MainActivity;
        if (mActivityContext == null) {
            Log.d(TAG, "mContext == null at onInit NV21CameraHelper");
            return;
        }
        mWm = (WindowManager) mActivityContext.getSystemService(Context.WINDOW_SERVICE);

        mCameraNative = new CameraNative();

        // The third argument is 30. On failure no view is created.
        boolean Success = mCameraNative.Init(UnityAdaptActivity.UVCWidth, UnityAdaptActivity.UVCHeight, 30);

        if(Success){
            mSvPreview = new SurfaceView(mActivityContext);
            // The callback is added before createCameraView attaches the view, so the
            // surfaceCreated that follows attachment is received.
            if(IsGetPreviewCallBack)
                mSvPreview.getHolder().addCallback(holderCallback);

            createCameraView();
        }else{
            Log.e(TAG, "fail to init camera!");
        }

        // Registration happens even when Init failed, so onDestroy still runs StopCameraView.
        // UnityAdaptActivity.m_Instance must be set before onInit.
        UnityAdaptActivity.m_Instance.RegMainActivityListeners(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"NV21 Camera Helper destroyed");
        StopCameraView();
        UnityAdaptActivity.m_Instance.UnRegMainActivityListeners(this);
    }

    private void createCameraView() {
        Log.d(TAG,"createView");
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.gravity = Gravity.RIGHT | Gravity.TOP;
        // A 1x1 view keeps the preview surface present while taking almost no screen space.
        wmParams.width = 1;
        wmParams.height = 1;

        mActivityContext.addContentView(mSvPreview,wmParams);

        mSvPreview.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
    }

    /**
     * Each part nulls its field after it succeeds, so a second call skips it. A view with no
     * parent throws on getParent().removeView. That exception is caught and reported through
     * CallbackAdapt.debug, which leaves mSvPreview set, and the camera is still released.
     */
    public void StopCameraView() {

        if(mSvPreview != null && mActivityContext != null) {
            try {
                ((ViewGroup) mSvPreview.getParent()).removeView(mSvPreview);
                mSvPreview = null;
                Log.d(TAG,"mSvPreview removed");
            } catch (Exception e) {

                CallbackAdapt.debug("Exception:" + e.toString());
                e.printStackTrace();
            }
        }
        if(mCameraNative !=null){
            Log.d(TAG, "Release Camera Native Start");
            mCameraNative.releaseCamera();
            mCameraNative = null;
            Log.d(TAG, "Release Camera Native End");
        }
    }

    private SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {

        // 此时surface已经创建但surface的大小还没有确定
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated");
            CallbackAdapt.debug("surfaceCreated");


            // The surface must be attached before the preview starts, and surfaceChanged
            // re-attaches the holder whenever its format or size changes.
            mCameraNative.setPreviewDisplay(holder);
            mCameraNative.startPreview();

            IsSurfaceCreated = true;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            Log.d(TAG, "surfaceChanged");
            mCameraNative.setPreviewDisplay(holder);
        }

        // Surface被销毁
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "surfaceDestroyed");
        }
    };

}
