/*
 * Declares the static native entry points this package calls. They cover camera frame exchange
 * (swap buffers, NV21 copies, a data-ready flag), native windows made from a Surface, and home-key
 * and debug notices.
 */
package com.selvalix.unityadapt;

public class CallbackAdapt
{
	public static native int init();
    public static native int checkError();
    public static native int SetIsCanGetData(boolean CanGetData);
    public static native int SetSwapBuffer(Object Buffer1, Object Buffer2);
    public static native int SetIsUsingDirectBuffer(boolean isUsing);
    public static native int UpdateJAVANV21Buffer(byte[] Data, int Index );
    public static native int RemoveSwapBuffer();
    /**
     * Returns the buffer index the Java side fills next, which CameraNative stores as
     * curWriteIndex.
     */
    public static native int DoSwapBuffer();
	public static native int homeKeyDown();
    public static native int SetResolution(int W, int H);
    public static native int InitPreviewCallBack();
    public static native int debug(String message);
    /**
     * Returns an ID that AndroidMovie later passes to ReleaseNativeWindow.
     */
    public static native int CreateNativeWindowFromSurface(Object Surface);
    public static native int ReleaseNativeWindow(int ID);
    public static native int OnGetPermission(int vid, int pid, int fd, int busnum, int devaddr, String usbfs);
    public static native int SetUVCOpenMode(int isOpenDriver);
}
