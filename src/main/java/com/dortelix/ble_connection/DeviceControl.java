/*
 * Holds one GATT link to a BLE device named by the caller and tracks whether it is connected from
 * the link's callback reports, not from the calls made. The constructor connects at once, and
 * connect closes any earlier link before opening a new one. onPause only asks for a disconnect and
 * leaves the state to the callback, onResume reconnects to the stored name and address while not
 * connected, and onDestroy closes the link and clears the state itself.
 */
package com.dortelix.ble_connection;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

/**
 * Controls the GATT connection to one BLE device for MyPlugin.
 */
public class DeviceControl {
    final static String TAG = "DeviceControl";

    private Activity mActivity;
    private String mDeviceName;
    private String mDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set only by mGattCallback and by onDestroy; connect leaves it as it was until the device
     * reports.
     */
    private boolean mConnected = false;

    public DeviceControl(Activity activity, String deviceName, String deviceAddress){
        mActivity = activity;
        connect(deviceName, deviceAddress);
    }

    public void connect(String deviceName, String deviceAddress){
        mDeviceName = deviceName;
        mDeviceAddress = deviceAddress;
        // Only one GATT link is held, so an earlier one is released first.
        if(mBluetoothGatt != null){
            mBluetoothGatt.close();
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        // Passing false for autoConnect makes a direct attempt whose result arrives later through
        // mGattCallback, so mConnected has not changed when this returns.
        mBluetoothGatt = bluetoothManager.getAdapter().getRemoteDevice(deviceAddress).connectGatt(mActivity, false, mGattCallback);
        Log.d(TAG, "Connecting to device '" + deviceName + "' at " + deviceAddress);
    }

    public boolean getConnectionState(){
        return mConnected;
    }

    public String getConnectedDeviceName(){
        return mDeviceName;
    }

    public void onPause(){
        Log.d(TAG, "onPause called");
        // The device's disconnect report sets the state.
        if(mBluetoothGatt != null){
            mBluetoothGatt.disconnect();
        }
    }

    public void onResume(){
        Log.d(TAG, "onResume called");
        // If onPause's disconnect has not been reported yet, mConnected is still true and no new
        // link is opened.
        if(!mConnected){
            connect(mDeviceName, mDeviceAddress);
        }
    }

    public void onDestroy(){
        Log.d(TAG, "onDestroy called");
        if(mBluetoothGatt != null){
            mBluetoothGatt.close();
            // Nulling the field keeps a later onPause or connect from touching the closed link.
            mBluetoothGatt = null;
        }
        mConnected = false;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only these two states change mConnected; intermediate states such as
            // STATE_CONNECTING are ignored and status is not read.
            if(newState == BluetoothProfile.STATE_CONNECTED){
                mConnected = true;
                Log.d(TAG, "Connected to GATT server");
            }else if(newState == BluetoothProfile.STATE_DISCONNECTED){
                mConnected = false;
                Log.d(TAG, "Disconnected from GATT server");
            }
        }
    };
}
