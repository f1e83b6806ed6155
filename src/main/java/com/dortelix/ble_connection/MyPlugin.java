/*
 * Runs Bluetooth Low Energy discovery through one shared instance and hands a chosen device to
 * DeviceControl. The host sets the static mainActivity and then calls init. init checks for LE
 * support, asks the user to turn Bluetooth on if it is off, creates the device list and starts a
 * scan. The scan callback adds found devices to the list on the UI thread. getAvailableDevicesLit
 * turns that list into names, and connectDevice finds a device in it by name. onPause, onResume
 * and onDestroy go to the DeviceControl once one exists; before that they stop or restart
 * scanning.
 */
package com.dortelix.ble_connection;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class MyPlugin {
    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final MyPlugin ourInstance = new MyPlugin();

    public static MyPlugin getInstance() {
        Log.d(TAG, "MyPlugin getInstance");
        return ourInstance;
    }

    private MyPlugin() {}

    private static final int REQUEST_ENABLE_BT = 1;
    private static final long SCAN_PERIOD = 10000;

    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    private Handler mHandler;

    private LeDeviceListAdapter mLeDeviceListAdapter;

    DeviceControl mDeviceControl = null;

    final static String TAG = "MyPluginTest";
    /**
     * init and connectDevice read it, and the scan callback posts to its UI thread, so it must be
     * set before any of them runs.
     */
    public static Activity mainActivity;

    public void init(){

        // new Handler() binds to the calling thread's Looper and throws if that thread has none,
        // so init must be called from a thread with a Looper.
        mHandler = new Handler();

        //Check hardware support
        if(!mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            //Toast notification
            Log.e(TAG, "BLE not supported");
            // The toast only warns; init still goes on to get the adapter and scan.
            Toast.makeText(mainActivity, "BLE not supported", Toast.LENGTH_SHORT).show();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        //To enable Bluetoth if not enabled ealier
        if(!mBluetoothAdapter.isEnabled())
        {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // init does not wait for the user's answer and goes straight on to scan.
            mainActivity.startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
        }

        // The list must exist before scan, because scan does nothing while it is null.
        mLeDeviceListAdapter = new LeDeviceListAdapter();

        scan();

        Log.d(TAG, "init done");
    }

    public void scan(){
        // A scan already running is left alone, so a repeated call neither clears the list nor
        // restarts the ten-second timer.
        if(!mScanning && mLeDeviceListAdapter != null){
            mLeDeviceListAdapter.clear();
            scanLeDevice(true);
            Log.d(TAG, "scan called");
        }else if(mLeDeviceListAdapter == null){
            Log.d(TAG, "mLeDeviceListAdapter is null");
        }
    }

    public void stopScanning(){
        scanLeDevice(false);
    }

    /**
     * Each non-null name is followed by ';', so devices "A", unnamed, "B" give "A;B;", and an
     * empty list gives an empty string.
     */
    public String getAvailableDevicesLit(){
        String deviceList = "";
        for(int i = 0; i <mLeDeviceListAdapter.getCount(); i++){
            if(mLeDeviceListAdapter.getDevice(i).getName() != null){
                deviceList = deviceList + mLeDeviceListAdapter.getDevice(i).getName() + ";";
            }
        }
        Log.d(TAG, "found device list: " + deviceList);
        return deviceList;
    }

    public boolean isScanning() {
        return mScanning;
    }

    public boolean isConnected(){
        if(mDeviceControl != null){
            return mDeviceControl.getConnectionState();
        }
        return false;
    }

    public String getConnectedDeviceName(){
        if(mDeviceControl != null){
            return mDeviceControl.getConnectedDeviceName();
        }
        return "Not connected";
    }

    public void onPause() {
        Log.d(TAG, "onPause called");
        // With no DeviceControl the plugin is still discovering, so pausing stops the scan and
        // empties the list; the next scan starts fresh.
        if(mDeviceControl == null){
            scanLeDevice(false);
            mLeDeviceListAdapter.clear();
        }else{
            mDeviceControl.onPause();
        }
    }

    public void onResume() {
        Log.d(TAG, "onResume called");
        if(mDeviceControl != null){
            mDeviceControl.onResume();
        }
        // Discovery restarts whenever there is no live connection, including when a DeviceControl
        // exists but reports that it is disconnected.
        if(!isConnected()){
            scan();
        }
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy called");
        if(mDeviceControl != null){
            mDeviceControl.onDestroy();
        }
    }

    public void connectDevice(String deviceName) {
        final BluetoothDevice device;
        // The first device in discovery order with exactly this name wins, so duplicate names
        // resolve to the one found earliest.
        int devicePos = mLeDeviceListAdapter.getPosition(deviceName);
        Log.d(TAG, "Connecting to device '"+ deviceName + "', with position: " + devicePos + " on the list");
        // getPosition returns -1 when no device with that name was found
        device = devicePos >= 0 ? mLeDeviceListAdapter.getDevice(devicePos) : null;

        if(device == null){
            Log.d(TAG, "connecting device is null");
            return;
        }

        // An existing DeviceControl is reused. It reconnects only when it reports that it is
        // disconnected, and any running scan keeps going on this path.
        if(mDeviceControl != null){
            if(!mDeviceControl.getConnectionState()){
                mDeviceControl.connect(device.getName(), device.getAddress());
            }
            return;
        }

        // The first connection creates the DeviceControl from the device's name and address, and
        // only then stops any scan in progress.
        mDeviceControl = new DeviceControl(mainActivity, device.getName(), device.getAddress());

        if (mScanning){
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanning = false;
        }
    }

    private void scanLeDevice(final boolean enable){
        if(enable){
            // The stop is scheduled before the scan starts, so every scan ends by itself after
            // SCAN_PERIOD (10000 ms, ten seconds) even if stopScanning is never called; an earlier
            // scan's pending stop is dropped first.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable(){
                @Override
                public void run(){
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    Log.d(TAG, "scan finished");
                }
            }, SCAN_PERIOD);
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }else{
            // The delayed stop stays queued; it only repeats this stop, and the next scan removes
            // it before posting its own.
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    //Adapter for holding devices found between scan
    private class LeDeviceListAdapter{
        /**
         * Devices are kept in discovery order; getPosition and getDevice share these indices.
         */
        private ArrayList<BluetoothDevice> mLeDevices;

        public LeDeviceListAdapter(){
            super();
            mLeDevices = new ArrayList<BluetoothDevice>();
        }

        public void addDevice(BluetoothDevice device){
            // BluetoothDevice equality compares addresses, so repeated advertisements from one
            // device add it only once.
            if(!mLeDevices.contains(device)){
                mLeDevices.add(device);
            }
        }

        public BluetoothDevice getDevice(int position){
            return mLeDevices.get(position);
        }

        public void clear(){
            mLeDevices.clear();
        }

        public int getCount(){
            return mLeDevices.size();
        }

        public Object getItem(int i){
            return mLeDevices.get(i);
        }

        public long getItemId(int i){
            return i;
        }

        public int getPosition(String name){
            for(int i = 0; i < getCount(); i++){
                if((getDevice(i).getName() != null) && (getDevice(i).getName().equals(name))){
                    return i;
                }
            }
            // -1 means no device has this name, which includes devices whose name is null;
            // connectDevice checks for it.
            return -1;
        }

    }

    //callbacks
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    // onLeScan may run on a background thread, so the addition is posted to the
                    // activity's UI thread.
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLeDeviceListAdapter.addDevice(device);
                        }
                    });
                }
            };
}
