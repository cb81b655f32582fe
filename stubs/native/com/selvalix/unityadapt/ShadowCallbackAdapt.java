// Stand-in for the native library behind CallbackAdapt (the USB depth camera and Unity's
// renderer), which can't run here: a Robolectric shadow, listed in robolectric.properties. Each
// native the code calls logs its name and arguments and returns 0, but DoSwapBuffer, which
// alternates 0 and 1, and CreateNativeWindowFromSurface, which hands out a new id each call.
package com.selvalix.unityadapt;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(CallbackAdapt.class)
public class ShadowCallbackAdapt {
    static final String TAG = "CallbackAdapt";
    static int ms_SwapIndex = 0;
    static int ms_NativeWindowCount = 0;

    /** Each test starts as a freshly loaded library does. */
    @Resetter
    public static void reset() {
        ms_SwapIndex = 0;
        ms_NativeWindowCount = 0;
    }

    static int call(String name, Object... args) {
        Log.d(TAG, name + java.util.Arrays.toString(args));
        return 0;
    }

    @Implementation protected static int init() { return call("init"); }
    @Implementation protected static int checkError() { return call("checkError"); }
    @Implementation protected static int SetIsCanGetData(boolean CanGetData) { return call("SetIsCanGetData", CanGetData); }
    @Implementation protected static int SetSwapBuffer(Object Buffer1, Object Buffer2) { return call("SetSwapBuffer", Buffer1, Buffer2); }
    @Implementation protected static int SetIsUsingDirectBuffer(boolean isUsing) { return call("SetIsUsingDirectBuffer", isUsing); }
    @Implementation protected static int UpdateJAVANV21Buffer(byte[] Data, int Index) { return call("UpdateJAVANV21Buffer", Data.length, Index); }
    @Implementation protected static int RemoveSwapBuffer() { return call("RemoveSwapBuffer"); }
    @Implementation protected static int homeKeyDown() { return call("homeKeyDown"); }
    @Implementation protected static int SetResolution(int W, int H) { return call("SetResolution", W, H); }
    @Implementation protected static int InitPreviewCallBack() { return call("InitPreviewCallBack"); }
    @Implementation protected static int debug(String message) { return call("debug", message); }
    @Implementation protected static int SetUVCOpenMode(int isOpenDriver) { return call("SetUVCOpenMode", isOpenDriver); }
    @Implementation protected static int ReleaseNativeWindow(int ID) { return call("ReleaseNativeWindow", ID); }

    @Implementation
    protected static int OnGetPermission(int vid, int pid, int fd, int busnum, int devaddr, String usbfs) {
        return call("OnGetPermission", vid, pid, fd, busnum, devaddr, usbfs);
    }

    @Implementation
    protected static int DoSwapBuffer() {
        call("DoSwapBuffer");
        int index = ms_SwapIndex;
        ms_SwapIndex = 1 - index;
        return index;
    }

    @Implementation
    protected static int CreateNativeWindowFromSurface(Object Surface) {
        call("CreateNativeWindowFromSurface", Surface);
        return ++ms_NativeWindowCount;
    }
}
