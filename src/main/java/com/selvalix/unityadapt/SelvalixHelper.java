/*
 * Wraps UsbManager for the sensor adapter. The constructor copies every file in the
 * OPENNI_ASSETS_DIR asset folder into app-private storage and registers a receiver for a
 * package-specific permission action. getDevInstall scans attached devices. It keeps recognized
 * sensors in the returned map and moves other devices of vendor 0x2bc5 into a shared UVC vector,
 * recording the sensor and UVC types it saw. requestDevicePermission stores one listener and asks
 * for permission with a pending broadcast that the receiver reports back to that listener, and
 * shutdown unregisters the receiver.
 */
package com.selvalix.unityadapt;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class SelvalixHelper
{
	/**
	 * Product ids matched by GetSensorTypeByPID; 1025 is 0x401 and 1551 is 0x60f, both among the
	 * ids getDevInstall keeps.
	 */
	public static final int PID_ASTRA = 1025;
	public static final int PID_ASTRA_S = 1026;
	public static final int PID_ASTRA_PRO = 1027;
	public static final int PID_ASTRA_PRO_S = 1028;
	public static final int PID_ASTRA_PRO_PLUS = 1551;
	public static final int PID_ASTRA_PRO_X = 1545;

	/**
	 * Product ids that GetUVCType maps to the two UVC types; any other id gives NO_DEFINE_TYPE.
	 */
	public static final int PID_LETV1 = 1281;
	public static final int PID_LETV2 = 1282;

	public static enum SensorType
	{
		NO_DEFINE_TYPE,
		ASTRA_TYPE,
		ASTRA_S_TYPE,
		ASTRA_PRO_TYPE,
		ASTRA_PRO_S_TYPE,
		ASTRA_PRO_PLUS_TYPE,
		ASTRA_PRO_X_TYPE,
	};

	public SensorType GetSensorType()
	{
		return mSensorType;
	}

	/**
	 * Overwritten during a scan by each kept device in the 0x2bc5 branch, so the last one iterated
	 * wins; unchanged when none is seen.
	 */
	private SensorType mSensorType = SensorType.NO_DEFINE_TYPE;
    private Context mAndroidContext;
    private final static String OPENNI_ASSETS_DIR = "openni";

	/**
	 * Package name plus a suffix; the receiver's filter and the permission intent must use this
	 * same string to meet.
	 */
	private String mActionUsbPermission;
	/**
	 * This returns the same live vector as getSelvalixUVCList. Every scan clears and refills it.
	 */
	public Vector<UsbDevice> GetOrbbbecUVCList()
	{
		return selvalixUVCList;
	}

	HashMap<String, UsbDevice> deviceList = new HashMap<String, UsbDevice>();
	/**
	 * Shared, mutable vector that each scan clears and refills, so holders of it see it change.
	 */
	Vector<UsbDevice> selvalixUVCList = new Vector<UsbDevice>();

	/**
	 * Assets are copied before the receiver is registered, so a failed copy leaves no receiver
	 * behind. From API 33 the receiver is not exported, yet the permission broadcast still arrives
	 * because it goes through this app's own PendingIntent.
	 */
	public SelvalixHelper(Context rContext)
	{
		mAndroidContext = rContext;

        // An unreadable asset fails the constructor with a RuntimeException.
        try
        {
            Log.d("UnityAdaptAndroid", "for (String fileName : mAndroidContext.getAssets().list(OPENNI_ASSETS_DIR)) Start");

            for (String fileName : mAndroidContext.getAssets().list(OPENNI_ASSETS_DIR))
            {
                retrieveXml(fileName);
            }

            Log.d("UnityAdaptAndroid", "for (String fileName : mAndroidContext.getAssets().list(OPENNI_ASSETS_DIR)) End");
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }

		mActionUsbPermission = rContext.getPackageName() + ".USB_PERMISSION";

		IntentFilter filter = new IntentFilter(mActionUsbPermission);
        Log.d("UnityAdaptAndroid", "mAndroidContext.registerReceiver");
		if (Build.VERSION.SDK_INT >= 33)
		{
			mAndroidContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			mAndroidContext.registerReceiver(mUsbReceiver, filter);
		}
	}

	/**
	 * Call once per constructed helper; unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	public void shutdown()
	{
		mAndroidContext.unregisterReceiver(mUsbReceiver);

	}

	/**
	 * Runs a full scan, so it also refills the UVC list and updates the recorded types.
	 */
	public boolean HasSelvalixDevice()
	{
		HashMap<String, UsbDevice> deviceList = getDevInstall();
		if(deviceList != null)
		{
			return !deviceList.isEmpty();
		}else{
			return false;
		}
	}

	/**
	 * UsbManager returns null when the device cannot be opened, for example without permission.
	 */
	public UsbDeviceConnection openDevice(UsbDevice rDevice)
	{
		UsbManager manager = (UsbManager)mAndroidContext.getSystemService(Context.USB_SERVICE);
		return manager.openDevice(rDevice);
	}
	
	/**
	 * Only one listener is kept, so a second request before the first answer sends both answers to
	 * the latest listener. The explicit package keeps the broadcast in the app, and FLAG_MUTABLE
	 * from API 31 lets the system add the device and grant extras that the receiver reads.
	 */
	public void requestDevicePermission(UsbDevice rDevice, DevicePermissionListener callback)
	{
		Intent intent = new Intent(mActionUsbPermission);
		intent.setPackage(mAndroidContext.getPackageName());
		int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
		PendingIntent permissionIntent = PendingIntent.getBroadcast(mAndroidContext, 0, intent, flags);
		mDevicePermissionListener = callback;
		UsbManager manager = (UsbManager)mAndroidContext.getSystemService(Context.USB_SERVICE);
        Log.d("UnityAdaptAndroid", "manager.requestPermission Start");
		manager.requestPermission(rDevice, permissionIntent);
        Log.d("UnityAdaptAndroid", "manager.requestPermission End");
	}
	
	public HashMap<String, UsbDevice> getDeviceList()
	{
		return getDevInstall();		
	}

	public Vector<UsbDevice> getSelvalixUVCList()
	{
		return selvalixUVCList;
	}

    /**
     * The returned map keeps only depth sensors. UVC devices go to selvalixUVCList, and every other
     * device is dropped.
     */
    private HashMap<String, UsbDevice> getDevInstall()
    {
		
		// Clearing first means the UVC list holds only devices from this scan.
		if (selvalixUVCList !=  null) {
			selvalixUVCList.clear();
		}
        Log.d("UnityAdaptAndroid", "getDevInstall Start");
    	UsbManager manager = (UsbManager)mAndroidContext.getSystemService(Context.USB_SERVICE);
    	// Entries are removed through the iterator, so the returned map is the manager's list
    	// filtered in place.
    	HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		Iterator<UsbDevice> itusb = deviceList.values().iterator();
		while (itusb.hasNext()) 
		{
			UsbDevice device = itusb.next();
			int vendorId = device.getVendorId();
			int productId = device.getProductId();
            Log.d("UnityAdaptAndroid", "vendorId:"+vendorId+" productId:"+productId);
			// Vendor 0x1d27 products 0x600, 0x601 and 0x609 are kept without touching mSensorType.
			if(vendorId==0x1d27 &&
				(productId  == 0x600||
				productId  == 0x601||
				productId  == 0x609))
			{
				continue;
			}

			else if(vendorId==0x2bc5 &&(productId>0x400&&productId<0x410 || productId == 0x60f|| productId  == 0x609))
			{
				// Vendor 0x2bc5 keeps products strictly between 0x400 and 0x410 plus 0x60f and
				// 0x609; 0x404 (1028) records ASTRA_PRO_S_TYPE, while 0x40a is kept but records
				// NO_DEFINE_TYPE.
				mSensorType = GetSensorTypeByPID(productId);
				continue;
			}
			else if (vendorId==0x2bc5)
			{
				// Other products of this vendor leave the map but join the UVC list; with several,
				// mUVCType ends as the last one's type.
				mUVCType = GetUVCType(productId);
				selvalixUVCList.add(device);
			}

			itusb.remove();			
		}

		Log.d("UnityAdaptAndroid", "getDevInstall End");
		return deviceList;
	}

	/**
	 * Not reset by a scan that finds no UVC device.
	 */
	private UVCType mUVCType = UVCType.NO_DEFINE_TYPE;
	public enum UVCType {
		NO_DEFINE_TYPE,
		LETV_UVC_1,
		LETV_UVC_2,
	};

	public UVCType GetUVCType () {
		return mUVCType;
	}

	public UVCType GetUVCType(int pid) {
		UVCType curUVCType = UVCType.NO_DEFINE_TYPE;
		switch (pid) {
			case PID_LETV1:
				curUVCType = UVCType.LETV_UVC_1;
				break;
			case PID_LETV2:
				curUVCType = UVCType.LETV_UVC_2;
				break;
			default:
				break;
		}
		return curUVCType;
	}

	/**
	 * Exact matches only, so a kept id such as 0x405 yields NO_DEFINE_TYPE.
	 */
	public SensorType GetSensorTypeByPID(int pid)
	{
		SensorType sensorType = SensorType.NO_DEFINE_TYPE;
		if (pid == PID_ASTRA)
		{
			sensorType = SensorType.ASTRA_TYPE;
		}
		else if (pid == PID_ASTRA_S)
		{
			sensorType = SensorType.ASTRA_S_TYPE;
		}
		else if (pid == PID_ASTRA_PRO)
		{
			sensorType = SensorType.ASTRA_PRO_TYPE;
		}
		else if (pid == PID_ASTRA_PRO_S)
		{
			sensorType = SensorType.ASTRA_PRO_S_TYPE;
		}
		else if (pid == PID_ASTRA_PRO_PLUS)
		{
			sensorType = SensorType.ASTRA_PRO_PLUS_TYPE;
		}
		else if (pid == PID_ASTRA_PRO_X)
		{
			sensorType = SensorType.ASTRA_PRO_X_TYPE;
		}
		return sensorType;
	}


	/**
	 * Copies one asset to the app-private file of the same name, deleting any previous copy first;
	 * I/O errors propagate to the constructor.
	 */
	private void retrieveXml(String filename) throws IOException
	{
		InputStream is =mAndroidContext.getAssets().open(OPENNI_ASSETS_DIR+"/"+filename);

		mAndroidContext.deleteFile(filename);

		OutputStream os = mAndroidContext.openFileOutput(filename,
				Context.MODE_PRIVATE);

		byte[] buffer = new byte[is.available()];

		is.read(buffer);
		is.close();

		os.write(buffer);
		os.close();
	}
	
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!mActionUsbPermission.equals(action)) {
				return;
			}
			
			// Locks on the receiver object itself.
			synchronized (this)
			{
				// Broadcasts arriving before any request has stored a listener are dropped.
				if(mDevicePermissionListener == null)
					return;
				UsbDevice rDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (rDevice == null) {
					return;
				}
				UsbManager manager = (UsbManager)mAndroidContext.getSystemService(Context.USB_SERVICE);
				// A grant needs both the extra and hasPermission; a missing extra defaults to
				// false and is reported as a denial.
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
						&& manager != null && manager.hasPermission(rDevice))
				{
					mDevicePermissionListener.onDevicePermissionGranted(rDevice);
				}
				else
				{
					mDevicePermissionListener.onDevicePermissionDenied(rDevice);
				}
			}	         
		}			
	};


	/**
	 * Set by requestDevicePermission and never cleared, so later broadcasts still reach the last
	 * listener.
	 */
	private DevicePermissionListener mDevicePermissionListener;
}
