/*
 * Declares the same Bluetooth adapter, scan flag, handler, DeviceControl and tag fields as
 * MyPlugin, but has no methods that act on them.
 */
package com.dortelix.ble_connection;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

public class BLEUnityPugin {
    private static final int REQUEST_ENABLE_BT = 1;
    private static final long SCAN_PERIOD = 10000;

    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    private Handler mHandler;

    DeviceControl mDeviceControl = null;

    final static String TAG = "MyPlugin";
}
