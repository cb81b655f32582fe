/*
 * Runs the device permission flow for the Unity host activity. The constructor builds the shared
 * helper, then DoRequest asks for runtime permissions and scans for USB sensors. If none are found
 * it posts a message that makes the activity show a no-device dialog; otherwise it asks the system
 * for USB permission on one device. The helper's receiver answers through
 * onDevicePermissionGranted or onDevicePermissionDenied. A grant opens a connection and forwards
 * the device to the supplied callbacks or, for a UVC camera, to CallbackAdapt, while the static
 * dialogs rescan and retry through the activity's own PermissionGrant.
 */
package com.selvalix.unityadapt;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Vector;

/**
 * The static m_SelvalixHelper is set by the constructor. The static dialog factories need an
 * instance to exist first.
 */
public class PermissionGrant implements DevicePermissionListener
{
	/**
	 * Request code sent with the whole runtime permission batch, so the activity's permission
	 * result callback receives 24 for all of them.
	 */
	public final static int REQUEST_PERMISSION_READ_EXTERNAL = 24;

    /**
     * Each construction copies the assets, registers a USB receiver and replaces the static helper
     * that the dialogs use, so call Close before dropping an instance.
     */
    public PermissionGrant(Context context, PermissionCallbacks callbacks)
    {
        m_context = context;
    	m_callbacks = callbacks;

		Log.d("UnityAdaptAndroid", "new SelvalixHelper Start");
    	m_SelvalixHelper = new SelvalixHelper(m_context);
		Log.d("UnityAdaptAndroid", "new SelvalixHelper End");
    }

	/**
	 * The runtime permission request is asynchronous, so the USB scan below runs at once without
	 * waiting for the user's answer.
	 */
	public void DoRequest()
	{
	// 请求用户权限   USB与文件读写等
		ReqestUserPermission();
		// 请求访问USB设备权限
		ms_DeviceList = m_SelvalixHelper.getDeviceList();
		if (ms_DeviceList.isEmpty()) {
			// An empty scan is reported by posting a ShowNoDeviceDialog command to the activity's
			// handler, and no USB request is made.
			Message CmdMsg = new Message();
			CmdMsg.what = UnityAdaptActivity.MsgCmd.ShowNoDeviceDialog.ordinal();
			UnityAdaptActivity.GetHandler().sendMessage(CmdMsg);

		}else{
			RequestDevicePermission();
		}
	}

	/**
	 * Returns only the permissions still not granted, or null below API 23 and when all are
	 * granted; it never returns an empty array.
	 */
	String[] getUngrantedPermissions(String[] requestPermission)
	{
		Vector<String> UngrantedPermissions = new Vector<String>();
		if (Build.VERSION.SDK_INT < 23)
		{
			return null;
		}

		for (int i=0; i < requestPermission.length; i++)
		{
			if (m_context.checkSelfPermission(requestPermission[i]) != PackageManager.PERMISSION_GRANTED)
			{
				UngrantedPermissions.add(requestPermission[i]);
			}
		}
		String []rt = null;
		if (UngrantedPermissions.size() > 0)
		{
			int size = UngrantedPermissions.size();
			rt = new String[size];
			for (int i =0; i < size; i++) {
				rt[i] = UngrantedPermissions.elementAt(i);
			}
		}
		return rt;
	}

	/**
	 * Does nothing without a running activity or below API 23, where runtime permission requests
	 * do not apply.
	 */
	void ReqestUserPermission()
	{
		if(UnityAdaptActivity.m_Instance == null)
			return;

		if (Build.VERSION.SDK_INT < 23)
		{
			return;
		}
		Log.d("selvalix", "Do ReqestUserPermission");
		String[] requestPermissions = {
				Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.INTERNET,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.GET_ACCOUNTS};
		String[] ungrantedPermissions = getUngrantedPermissions(requestPermissions);
		if (ungrantedPermissions != null)
		{
			if (ungrantedPermissions.length != 0)
			{
				Log.d("selvalix", "Reqest the UserPermission still not ungranted");
				UnityAdaptActivity.m_Instance.requestPermissions(ungrantedPermissions, REQUEST_PERMISSION_READ_EXTERNAL);

			}
		}
	}

    /**
     * Takes whichever device the map's iteration yields first, so ms_DeviceList must be non-empty
     * or the array index fails; the answer arrives later through this object's listener methods.
     */
    public void RequestDevicePermission()
    {
    	m_DevicePermissionPending = true;
		m_CurRequestDepthCamera = (UsbDevice)ms_DeviceList.values().toArray()[0];
		m_SelvalixHelper.requestDevicePermission(m_CurRequestDepthCamera, this);
    }

	/**
	 * Reads the UVC list filled by the helper's latest scan, so a scan must run first; the pending
	 * flag is set even when the list is empty and nothing is requested.
	 */
	public void RequesUVCDevicePermission()
	{
		m_DevicePermissionPending = true;

		if (m_SelvalixHelper.getSelvalixUVCList().size() == 0)
		{
			return;
		}
		m_CurRequestUVCCamera = m_SelvalixHelper.getSelvalixUVCList().elementAt(0);
		m_SelvalixHelper.requestDevicePermission(m_CurRequestUVCCamera, this);
    }

	/**
	 * The back key exits the app, and the positive button rescans and, once a device is present,
	 * starts the USB request through the activity's PermissionGrant.
	 */
	public static AlertDialog CreateNoDeviceDialog(Context parentContext)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(parentContext);
		builder.setMessage("检测不到奥比中光3D体感摄像头，请插入!");
		builder.setTitle("提示");

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// A repeat count of 0 limits the exit to the first key-down, so holding back calls
				// ExitSystem only once.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
				{
				   UnityAdaptActivity.ExitSystem();
					return true;
				}
				return false;
			}
		});

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Looks up the private mShowing flag declared by Dialog, the superclass, so the
				// automatic dismiss after this click can be steered.
				Field field = null;
				try {
					field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				ms_DeviceList = m_SelvalixHelper.getDeviceList();
				// With mShowing false, the dismiss that follows the click treats the dialog as
				// already hidden, so it stays on screen while no device is found; setting it to
				// true lets it close once a device appears.
				if (ms_DeviceList.isEmpty()) {
					try {
						field.set(dialog, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					try {
						field.set(dialog, true);
						UnityAdaptActivity.m_Instance.GetGrant().RequestDevicePermission();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		return builder.create();
	}

	/**
	 * Confirm rescans and, when a device is present, requests its permission and dismisses the
	 * activity's stored dialog; an empty rescan leaves the dialog open, and cancel kills the
	 * process.
	 */
	public static ObDialog CreateADNoDeviceDialog(Activity parentContext)
	{
		ObDialog obDialog = new ObDialog(parentContext, ObDialog.OB_DIALOG_DEVICE, "设备未连接", "请连接设备或者扫码购买");
		obDialog.setOnConfirmListener(new ObDialog.OnConfirmListener() {
			@Override
			public void onConfirm() {
				ms_DeviceList = m_SelvalixHelper.getDeviceList();
				if (ms_DeviceList.isEmpty()) {
					return ;
				}
				else {
					UnityAdaptActivity.m_Instance.GetGrant().RequestDevicePermission();
					if(UnityAdaptActivity.m_Instance.m_NoDeviceObDialog != null)
					UnityAdaptActivity.m_Instance.m_NoDeviceObDialog.getDialog().dismiss();
				}
			}
		});
		obDialog.setOnCancelListener(new ObDialog.OnCancelListener() {
			@Override
			public void onCancel() {
				Log.d("UnityAdaptAndroid", "ExitSystem");
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		return obDialog;
	}
	/**
	 * Matches the granted device to each pending request by vendor and product id, so both
	 * branches run if the two requests share ids; an older connection for that role is closed
	 * before reopening.
	 */
	@Override
	public void onDevicePermissionGranted(UsbDevice rDevice)
	{
		Log.d("UnityAdaptAndroid", "PermissionGrant onDevicePermissionGranted");
		m_DevicePermissionPending = false;
		if (m_CurRequestDepthCamera != null &&
				m_CurRequestDepthCamera.getProductId() == rDevice.getProductId() &&
				m_CurRequestDepthCamera.getVendorId() == rDevice.getVendorId()) {
			if (mDepthDeviceConnection != null) {
				mDepthDeviceConnection.close();
			}
			mDepthDeviceConnection = m_SelvalixHelper.openDevice(rDevice);
			m_callbacks.onDevicePermissionGranted(rDevice);
		}
		if (m_CurRequestUVCCamera != null &&
				m_CurRequestUVCCamera.getProductId() == rDevice.getProductId() &&
				m_CurRequestUVCCamera.getVendorId() == rDevice.getVendorId())
		{
			if (mUVCDeviceConnection != null) {
				mUVCDeviceConnection.close();
			}

			mUVCDeviceConnection = m_SelvalixHelper.openDevice(rDevice);
			// A failed open ends here, so CallbackAdapt never hears of the device.
			if (mUVCDeviceConnection == null) {
				Log.e("UnityAdaptAndroid", "open UVC device failed");
				return;
			}
			UsbInfo info = new UsbInfo();
			GetUsbInfo(rDevice, info);
			CallbackAdapt.OnGetPermission(rDevice.getVendorId(), rDevice.getProductId(), mUVCDeviceConnection.getFileDescriptor(), info.busnum, info.devnum, info.UsbFS);
		}
	}

	/**
	 * Result holder for GetUsbInfo; busnum and devnum stay 0 when the device name is empty.
	 */
	public class UsbInfo{
		public int busnum = 0;
		public int devnum = 0;
		public String UsbFS = "";
	}

	/**
	 * Splits the path on slashes: the last two parts give bus and device numbers and the rest is
	 * rejoined as the root. For "/dev/bus/usb/001/007" the parts are "", "dev", "bus", "usb",
	 * "001", "007", giving busnum 1, devnum 7 and UsbFS "/dev/bus/usb".
	 */
	void GetUsbInfo(final UsbDevice usbDevice, UsbInfo info)
	{

		String deviceName = usbDevice.getDeviceName();//"/dev/bus/usb/001/007 ";
		String[] v = !TextUtils.isEmpty(deviceName) ?
				deviceName.split("/") : null;

		if (v != null)
		{
			info.busnum = Integer.parseInt(v[v.length-2]);// busnum 001
			info.devnum = Integer.parseInt(v[v.length-1]);// devnum 007
		}
		if (v != null && v.length > 2)
		{
			// Starting from v[0], which is empty for an absolute path, restores the leading slash
			// when the other parts are joined.
			StringBuilder sb = new StringBuilder(v[0]);
			for (int i = 1 ; i < v.length - 2 ; i++) {
				sb.append("/").append(v[i]);
			}
			info.UsbFS = sb.toString();
		}
		// Fallback when the name is empty or has no more than two parts.
		if (TextUtils.isEmpty(info.UsbFS))
			info.UsbFS = "/dev/bus/usb";
	}

	public void Close()
	{
		if (mDepthDeviceConnection != null) {
			mDepthDeviceConnection.close();
		}
		if (mUVCDeviceConnection != null) {
			mUVCDeviceConnection.close();
		}
		m_SelvalixHelper.shutdown();
	}

	/**
	 * The device is dropped, the callback only learns that a request was refused, and
	 * m_DevicePermissionPending stays true.
	 */
	@Override
	public void onDevicePermissionDenied(UsbDevice rDevice)
	{
		Log.d("UnityAdaptAndroid", "PermissionGrant onDevicePermissionDenied");
		m_callbacks.onDevicePermissionDenied();
	}

	Context m_context;
	/**
	 * Set by both request methods and cleared only on a grant.
	 */
	boolean m_DevicePermissionPending= false;
    PermissionCallbacks m_callbacks;
    public static SelvalixHelper m_SelvalixHelper ;
    /**
     * Latest scan result, written by DoRequest and both dialog listeners; RequestDevicePermission
     * reads its first entry.
     */
    static HashMap<String, UsbDevice> ms_DeviceList;
    /**
     * Ids of these devices are what a later grant is compared against; null until the matching
     * request method runs.
     */
    UsbDevice m_CurRequestDepthCamera = null;
	UsbDevice m_CurRequestUVCCamera = null;
    /**
     * Connections owned by this object, replaced on each matching grant and closed by Close.
     */
    UsbDeviceConnection mDepthDeviceConnection = null;
	UsbDeviceConnection mUVCDeviceConnection = null;
}
