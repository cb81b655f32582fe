/*
 * Hosts the Unity player and connects it to USB camera hardware and native libraries. Lifecycle
 * callbacks are passed to each registered MainActivityListener before the superclass method runs,
 * so helpers such as the camera helper follow the activity's state. Work that touches the UI, such
 * as dialogs and starting or stopping the UVC camera helper, is posted as MsgCmd messages to a
 * main-thread Handler reached through the static m_Instance. Unity-side calls set resolution and
 * open mode through CallbackAdapt and request device permission through PermissionGrant, and the
 * result arrives in m_callbacks. Native libraries are loaded once, when the class is first loaded.
 */
package com.selvalix.unityadapt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.util.Vector;

public class UnityAdaptActivity extends UnityPlayerActivity {
	
	/**
	 * Ordinals serve as Message.what values, and handleMessage indexes values() with msg.what.
	 * Reordering or inserting constants therefore changes what existing senders mean, and an
	 * out-of-range what throws ArrayIndexOutOfBoundsException.
	 */
	public enum MsgCmd
	{
		ShowNoDeviceDialog,
		ShowUnknownErrorDialog,
		StartUVCCamera,
		StopUVCCamera,
		USBMsg,
	};

	// 为了防止Unity退到后台时，Camera片段继续生效，增加了MainActivityListener, UnityAdaptActivity会把Reg过来的MainActivityListener的对应函数进行调用以进行同步
	Vector<MainActivityListener> m_MainActivityListeners = new Vector<MainActivityListener>();
	/**
	 * Static, so it is shared by every instance. It is written by dispatchKeyEvent and read by
	 * GetIsKeyCodeDown.
	 */
	static SparseArray<Boolean> KeyStateTable = new SparseArray<Boolean>();
	public void RegMainActivityListeners(MainActivityListener curListener)
	{
		// Duplicates are ignored so each listener gets every callback once. A repeated
		// StartUVCCamera that reuses the same helper does not register it twice.
		if (curListener == null || m_MainActivityListeners.contains(curListener))
		{
			return;
		}
		m_MainActivityListeners.add(curListener);
	}

	public void UnRegMainActivityListeners(MainActivityListener curListener)
	{
		if (curListener == null)
		{
			return;
		}
		// Removing a listener that was never registered does nothing.
		m_MainActivityListeners.remove(curListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (int i = 0; i < m_MainActivityListeners.size(); ++i) {
			m_MainActivityListeners.elementAt(i).onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void onPause() {
		Log.d("UnityAdaptAndroid", "Main Activity On Pause");
		// The flag is set before the listeners run, so they see the paused state.
		m_IsInPause = true;
		for (int i = 0; i < m_MainActivityListeners.size(); ++i) {
			m_MainActivityListeners.elementAt(i).onPause();
		}

		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		for (int i = 0; i < m_MainActivityListeners.size(); ++i) {
			m_MainActivityListeners.elementAt(i).onPostCreate(savedInstanceState);
		}
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		Log.d("UnityAdaptAndroid", "dispatchKeyEvent");
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Actions other than DOWN and UP, such as ACTION_MULTIPLE, leave the stored state
			// unchanged.
			KeyStateTable.put(event.getKeyCode(), true);
		}
		else if (event.getAction() == KeyEvent.ACTION_UP) {
			KeyStateTable.put(event.getKeyCode(), false);
		}
		return super.dispatchKeyEvent(event);
	}

	public static boolean GetIsKeyCodeDown(int KeyCode){
		// Key codes that have never been seen report false.
		return KeyStateTable.get(KeyCode, false);
	}

	@Override
	protected void onResume() {
		m_IsInPause = false;
		Log.d("UnityAdaptAndroid", "Main Activity On onResume");

		for (int i = 0; i < m_MainActivityListeners.size(); ++i) {
			m_MainActivityListeners.elementAt(i).onResume();
		}
		super.onResume();
	}



	public PermissionGrant GetGrant(){
		return m_Grant;
	}

	PermissionGrant m_Grant;

	/**
	 * When set by SettingUVCType, CreateUVCCamera uses this value instead of the "UVCType" string
	 * resource. It must be called before CreateUVCCamera to take effect.
	 */
	boolean IsSettingUVCTypeFromCode = false;
	int UVCTypeFromCode = 0;

	public void SettingUVCType(int Type)
	{
		IsSettingUVCTypeFromCode = true;
		UVCTypeFromCode = Type;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The uncaught exception handler
		CrashHandler.getInstance().init(this);

		// Set before super.onCreate, so anything triggered during creation can already reach the
		// static GetHandler. The handler itself is a field initializer, so it exists before this
		// point.
		m_Instance = this;
		super.onCreate(savedInstanceState);

		// Registered before the listener onCreate loop below, so this listener also receives
		// onCreate.
		RegMainActivityListeners(new SpecialPermissionRequest());

		_accountBroadcast = new AccountBroadcast();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("selvalix_account_receiver");
		registerReceiver( _accountBroadcast,  intentFilter);


		if (m_NoDeviceDialog == null) {
			m_NoDeviceDialog = PermissionGrant.CreateNoDeviceDialog(this);
		}
		// If creating this dialog fails, it stays null, and ShowNoDevieceDialog then falls back to
		// m_NoDeviceDialog.
		try{
			if (m_NoDeviceObDialog == null) {
				m_NoDeviceObDialog = PermissionGrant.CreateADNoDeviceDialog(this);
			}
		}
		catch (Exception e){}


		if (m_UnknownErrorDialog == null){
			m_UnknownErrorDialog = CreateUnknownErrorDialog(this);
		}


		try {
			// If parsing fails, SDKVersion stays 0.
			SDKVersion = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			Log.e("NumberFormatException", e.toString());
		}

		try
		{
			Intent Start_HomeKeyService_Intent = new Intent(this, HomeKeyService.class);
			startService(Start_HomeKeyService_Intent);
			Log.d("UnityAdaptAndroid", "HomeKeyService Start");
		}
		catch (Exception E)
		{
			Log.d("UnityAdaptAndroid", E.getMessage());
		}


		if (m_MainActivityListeners != null) {
			for (int i = 0; i < m_MainActivityListeners.size(); ++i) {
				m_MainActivityListeners.elementAt(i).onCreate(savedInstanceState);
			}
		}

		// m_Grant is created only here, so requestGrant and CreateUVCCamera with open mode 2
		// depend on onCreate having finished.
		m_Grant = new PermissionGrant(this, m_callbacks);

		// The receiver is given the main handler. It is unregistered in onDestroy together with
		// _accountBroadcast.
		USBStateRecevier = USBStateEventBroadCastRecevier.Create(this, GetHandler());
	}

	private AccountBroadcast _accountBroadcast;

	/**
	 * Returns as soon as the broadcast is sent. Any reply comes back asynchronously on a different
	 * action, the one onCreate registered _accountBroadcast for.
	 */
	public void GetToken()
	{
		Log.d("UnityAdaptAndroid", "GetToken begin-----");
		final Intent intent = new Intent();
		intent.setAction("selvalix_account_request");
		this.sendBroadcast(intent);
		Log.d("UnityAdaptAndroid", "GetToken end-----");
	}

	@Override
	protected void onDestroy() {
		Log.d("selvalixAndroid","onDestroy Start");
		if (HomeKeyService.Instance != null){
			Log.d("selvalixAndroid","HomeKeyService Do Close.");
			HomeKeyService.Instance.stopSelf();
		}
		
		for (int i = 0; i < m_MainActivityListeners.size(); ++i)
		{
			m_MainActivityListeners.elementAt(i).onDestroy();
		}
		unregisterReceiver(_accountBroadcast);
		unregisterReceiver(USBStateRecevier);
		super.onDestroy();
		Log.d("selvalixAndroid","onDestroy End");
	}

	public static AlertDialog CreateUnknownErrorDialog(Context curActivity){
		AlertDialog.Builder curDialog = new AlertDialog.Builder(curActivity);
		curDialog.setMessage("SDK 出现未知错误！！！");
		curDialog.setTitle("提示");
		curDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				// Only the first BACK press counts, not auto-repeats, and it kills the whole
				// process. Returning false still lets the dialog handle the key normally.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {

					ExitSystem();
				}
				return false;
			}
		});

		curDialog.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		return curDialog.create();
	}

	/**
	 * Valid only after onCreate has set m_Instance.
	 */
	public static Handler GetHandler(){return m_Instance.m_MsgHandler;}

	/**
	 * Created without an explicit Looper, so it is bound to the thread that constructs the
	 * activity, which is the main thread.
	 */
	protected Handler m_MsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg){
			MsgCmd curCmd = MsgCmd.values()[msg.what];
			switch (curCmd){
				case ShowNoDeviceDialog:
					ShowNoDevieceDialog();
					break;
				case ShowUnknownErrorDialog:
					m_UnknownErrorDialog.show();
					break;
				case StartUVCCamera:
					Log.d("UnityAdaptAndroid", "StartUVCCamera Start");
					// An existing helper is reused and initialised again. The registration call
					// after it ignores the duplicate.
					if (m_NV21CameraHelper == null){
						m_NV21CameraHelper = new NV21CameraHelper();
					}
					m_NV21CameraHelper.onInit(m_Instance);
					RegMainActivityListeners(m_NV21CameraHelper);
					Log.d("UnityAdaptAndroid", "StartUVCCamera End");
					break;
				case StopUVCCamera:
					Log.d("UnityAdaptAndroid", "Msg call Stop CameraService.");
					// A stop with no running helper returns early, doing nothing.
					if (m_NV21CameraHelper == null){
						return;
					}
					m_NV21CameraHelper.onDestroy();
					m_NV21CameraHelper = null;
					break;
				case USBMsg:
					// A nonzero arg1 is logged as USB connected, and zero as disconnected; nothing
					// else happens for this command.
					if (msg.arg1 != 0){
						Log.d("USB", "USB ON");
					}
					else {
						Log.d("USB", "USB OFF");
					}
					break;
				default:
					break;
			}
		}
	};

	public void ShowNoDevieceDialog(){
		boolean IsADNoDeviceDlg = false;
		try{
			// The resource must match exactly "true". A missing resource or a failed lookup leaves
			// the flag false, which selects the plain dialog.
			IsADNoDeviceDlg = getString(ResourceUtil.getStringId(this, "IsADNoDeviceDlg")).matches("true");
		}
		catch(Exception e){}
		if (!IsADNoDeviceDlg) {
			m_NoDeviceDialog.show();
		}
		else if (m_NoDeviceObDialog != null && m_NoDeviceObDialog.getDialog() != null) {
			m_NoDeviceObDialog.getDialog().show();
			Window window = m_NoDeviceObDialog.getDialog().getWindow();
			// A transparent window background lets the custom dialog's own layout show without the
			// default frame.
			window.setBackgroundDrawableResource(android.R.color.transparent);
		}
		else{
			m_NoDeviceDialog.show();
		}
	}

	public static UnityAdaptActivity m_Instance;

	AlertDialog m_NoDeviceDialog;

	AlertDialog m_UnknownErrorDialog;

	public ObDialog m_NoDeviceObDialog;


	public NV21CameraHelper m_NV21CameraHelper = null;

	public boolean m_IsInPause = false;
	public int SDKVersion = 0;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public void RemoveFullScreenTip(){
		// These system UI flags are applied only on API 19 and above; on older versions the method
		// does nothing.
		if (Build.VERSION.SDK_INT < 19) {
			return;
		}
		else
		{
			int Flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

			mUnityPlayer.getView().setSystemUiVisibility(Flag);
		}
	}

	public void VirualBackKeyClick(){
		Log.d("UnityAdaptAndroid", "Do VirualBackKeyClick");
		// Runs the shell "input" tool as a separate process to inject a BACK key event. Failures
		// are only printed.
		String keyCommand = "input keyevent " + KeyEvent.KEYCODE_BACK;
		try {
			Runtime.getRuntime().exec(keyCommand);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public float GetUVCDataUpdateTime(){
		return CameraNative.lastUpdateTime;
	}

	// Setting UVC Resolution
	public static volatile boolean IsInitedWidthAndHeight = false;
	public static int UVCWidth = 0;
	public static int UVCHeight = 0;

	// Device Information For UVC
    public int ProductId = 0;
    public int VendorId = 0;
    public int DeviceId = 0;


	public void requestGrant(){
		Log.d("UnityAdaptAndroid", "Do requestGrant");
		// A result of -1 shows the unknown-error dialog through the handler, and no permission
		// request is made.
		if (CallbackAdapt.checkError() == -1) {
			Log.d("UnityAdaptAndroid", "lib unknown error.");
			Message CmdMsg = new Message();
			CmdMsg.what = MsgCmd.ShowUnknownErrorDialog.ordinal();
			GetHandler().sendMessage(CmdMsg);
			return;
		}
		m_Grant.DoRequest();
	}

	CallbackAdapt lib = new CallbackAdapt();

	public int GetSDKVersion(){
		return SDKVersion;
	}

	public int CreateUVCCamera(int width, int height){
		Log.d("UnityAdaptAndroid", "CreateUVCCamera Start");
		Log.d("UnityAdaptAndroid", "int width = " + width + "; int height = " + height);
		UVCWidth = width;
		UVCHeight = height;
		CallbackAdapt.SetResolution(width, height);
		IsInitedWidthAndHeight = true;
		// Flag comes from the code override, or else from the "UVCType" resource parsed as an int.
		// If lookup or parsing fails, Flag keeps its earlier value, 0 for the resource path. For
		// example, a resource value of "2" gives Flag 2, which triggers the UVC permission request
		// below. The method always returns 1.
		int Flag = 0;
		try{
			if (IsSettingUVCTypeFromCode){
				Flag = UVCTypeFromCode;
			}
			else {
				Flag = Integer.parseInt(this.getString(ResourceUtil.getStringId(this, "UVCType")));
			}
			CallbackAdapt.SetResolution(width,height);
		}
		catch (Exception e) {
		}

		CallbackAdapt.SetUVCOpenMode(Flag);
		if (Flag==2)
			m_Grant.RequesUVCDevicePermission();

		Log.d("UnityAdaptAndroid", "CreateUVCCamera End");
		return 1;
	}


	public String GetMacAddress() {
		return NetworkInfo.getDeviceMac(this);
	}

	public int CreateUVCCameraByString(String Resolution){
		Log.d("UnityAdaptAndroid", "CreateUVCCamera Start");
		Log.d("UnityAdaptAndroid", Resolution);
		// For example, "640,480" gives 640 and 480, while "640x480" splits into one part and
		// returns 0. Non-numeric parts throw NumberFormatException to the caller. Unlike
		// CreateUVCCamera, this method never sets the open mode.
		String[] strResolution = Resolution.split(",");
		if (strResolution.length != 2){
			Log.d("UnityAdaptAndroid", "Setting Resolution failed!!!");
			return 0;
		}


		UVCWidth = Integer.parseInt(strResolution[0]);
		UVCHeight = Integer.parseInt(strResolution[1]);
		CallbackAdapt.SetResolution(UVCWidth, UVCHeight);
		IsInitedWidthAndHeight = true;
		Log.d("UnityAdaptAndroid", "CreateUVCCamera End");
		return 1;
	}

    public boolean HasSelvalixDevice(){
        if (PermissionGrant.m_SelvalixHelper == null){
            return false;
        }
        return PermissionGrant.m_SelvalixHelper.HasSelvalixDevice();
    }



	/**
	 * Returns 0 when no helper exists, which is the same value as ordinal 0.
	 */
	public int GetCurSensorType()
	{
		Log.d("UnityAdaptAndroid", "GetCurSensorType");
		if (PermissionGrant.m_SelvalixHelper == null){
			return 0;
		}
		return PermissionGrant.m_SelvalixHelper.GetSensorType().ordinal();
	}

	public int GetCurUVCType()
	{
		Log.d("UnityAdaptAndroid", "GetUVCType");
		if (PermissionGrant.m_SelvalixHelper == null){
			return 0;
		}
		return PermissionGrant.m_SelvalixHelper.GetUVCType().ordinal();
	}


	static byte[] ms_CameraData = null;
	/**
	 * Copies the shared frame into the caller's array, which must be at least ms_CameraData.length
	 * long or arraycopy throws. The loops log once for every nonzero byte.
	 */
	public void GetUVCData(byte[] curData){
		if (ms_CameraData == null){
			return;
		}
		for (int i = 0; i < ms_CameraData.length; ++i){
			if (ms_CameraData[i] != 0){
				Log.d("UnityAdaptAndroid", "GetUVCData has data");
			}
		}
		System.arraycopy(ms_CameraData, 0, curData, 0, ms_CameraData.length);
		Log.d("UnityAdaptAndroid", "GetUVCData Copy");
		for (int i = 0; i < curData.length; ++i){
			if (curData[i] != 0){
				Log.d("UnityAdaptAndroid", "After GetUVCData has data");
			}
		}
	}

	public static Object mLock = new Object();
	Camera.PreviewCallback cb = new Camera.PreviewCallback()
	{

		@Override
		public void onPreviewFrame(byte[] data, Camera curCamera) {
			Log.d("UnityAdaptAndroid", "UVCCamera onPreviewFrame");
		}

	};
	public void StartPreview()
	{
		// The preview callback is initialised before the native start call.
		CallbackAdapt.InitPreviewCallBack();
		CameraNative.nativeCallStartPreview();
	}

	public void StopPreview()
	{
		CameraNative.nativeCallStopPreview();
	}

	USBStateEventBroadCastRecevier USBStateRecevier = null;
    /**
     * Stops HomeKeyService first because killing the process ends everything, and no code after
     * the kill runs.
     */
    public static void ExitSystem(){
		if (HomeKeyService.Instance != null){
			Log.d("selvalixAndroid","HomeKeyService Do Close.");
			HomeKeyService.Instance.stopSelf();
		}
        Log.d("UnityAdaptAndroid", "ExitSystem");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

	public PermissionCallbacks m_callbacks = new PermissionCallbacks() {
		@Override
		public void onDevicePermissionGranted(UsbDevice device) {
			Log.d("UnityAdaptAndroid", "onDevicePermissionGranted");
			// The device IDs are stored before the native side is initialised.
			ProductId = device.getProductId();
			VendorId = device.getVendorId();
			DeviceId = device.getDeviceId();
            CallbackAdapt.init();
		}

		@Override
		public void onDevicePermissionDenied() {
			Log.d("UnityAdaptAndroid", "onDevicePermissionDenied Do Exit");
			ExitSystem();
		}
	};

	static
	{
		// Libraries load in the listed order inside a single try. The first failure skips all the
		// rest and is only logged, so the class still loads.
		try
		{
			System.loadLibrary("orbbecusb");
			System.loadLibrary("OpenNI");
			System.loadLibrary("XnCore");
			System.loadLibrary("XnFormats");
			System.loadLibrary("XnDDK");
			System.loadLibrary("nimCodecs");
			System.loadLibrary("nimRecorder");
			System.loadLibrary("nimMockNodes");
			System.loadLibrary("HandTracking");
			System.loadLibrary("BodyTracking");

			System.loadLibrary("usb100");
			System.loadLibrary("jpeg-turbo1500");
			System.loadLibrary("uvc");
			System.loadLibrary("UVCCamera");
			System.loadLibrary("mpbase");
			System.loadLibrary("gesture");
			System.loadLibrary("SelvalixNative");

			Log.d("selvalixAndroid", "SelvalixNative loaded.\n");
		}
		catch(UnsatisfiedLinkError ex)
		{
			Log.w("selvalixAndroid", "Native code library failed to load selvalixAndroid.\n"
					+ ex);
		}
	}
}
