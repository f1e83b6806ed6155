/*
 * Drives MyPlugin under Robolectric, feeding scan results and GATT connection reports through the
 * Bluetooth shadows and checking the plug-in's answers. The plug-in is a singleton shared by all
 * tests, so setUp points it at a fresh activity and drops any DeviceControl left over, and
 * tearDown stops scanning so no scan outlives a test. Devices enter the scan only through found,
 * which hands them to the plug-in's registered LE scan callback, so init or scan must run before
 * it.
 */
package com.dortelix.ble_connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyPluginTest {
    private Activity mActivity;
    private BluetoothAdapter mAdapter;
    private MyPlugin mPlugin;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mAdapter = ((BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        MyPlugin.mainActivity = mActivity;
        mPlugin = MyPlugin.getInstance();
        // Without this reset a connection from an earlier test would carry into this one.
        mPlugin.mDeviceControl = null;
    }

    @After
    public void tearDown() {
        mPlugin.stopScanning();
    }

    private BluetoothDevice found(String address, String name) {
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // getSingleLeScanCallback needs exactly one registered callback, so found works only while
        // the plug-in is scanning; the RSSI of -60 and the empty scan record are fixed.
        shadowOf(mAdapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        return device;
    }

    @Test
    public void initStartsScanThatEndsAfterTenSecondsAndAsksForBluetooth() {
        // With BLE reported missing and the adapter off, init is expected to show a toast and
        // request enabling with request code 1, yet still start scanning.
        shadowOf(mActivity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(mAdapter).setEnabled(false);
        mPlugin.init();

        assertEquals("BLE not supported", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode);
        assertTrue(mPlugin.isScanning());
        // Stopping and rescanning at 5000 ms checks that the ten-second limit counts from the
        // latest scan call: 9999 ms after it the scan still runs and the next millisecond ends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        mPlugin.stopScanning();
        mPlugin.scan();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertTrue(mPlugin.isScanning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(mPlugin.isScanning());
        // Ending the scan must also unregister the adapter callback.
        assertTrue(shadowOf(mAdapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanListsEachNamedDeviceOnce() {
        mPlugin.init();
        // A repeated address is listed once and an unnamed device not at all, giving "A;B;" in
        // discovery order with a trailing separator.
        found("00:00:00:00:00:01", "A");
        found("00:00:00:00:00:01", "A");
        found("00:00:00:00:00:03", null);
        found("00:00:00:00:00:02", "B");
        assertEquals("A;B;", mPlugin.getAvailableDevicesLit());

        // scan while already scanning keeps the list; only a scan after stopScanning starts it
        // empty.
        mPlugin.scan();
        assertEquals("A;B;", mPlugin.getAvailableDevicesLit());
        mPlugin.stopScanning();
        assertTrue(shadowOf(mAdapter).getLeScanCallbacks().isEmpty());
        mPlugin.scan();
        assertEquals("", mPlugin.getAvailableDevicesLit());
    }

    @Test
    public void connectDeviceFollowsTheDevicesReports() {
        mPlugin.init();
        BluetoothDevice device = found("00:00:00:00:00:02", "B");

        // An unknown name opens no link and the name reads as the fixed text "Not connected".
        mPlugin.connectDevice("C");
        assertFalse(mPlugin.isConnected());
        assertEquals("Not connected", mPlugin.getConnectedDeviceName());

        mPlugin.connectDevice("B");
        // Connecting stops the scan and opens one link, but isConnected stays false until the
        // device reports STATE_CONNECTED.
        assertFalse(mPlugin.isScanning());
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        assertFalse(mPlugin.isConnected());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(mPlugin.isConnected());
        assertEquals("B", mPlugin.getConnectedDeviceName());
    }

    @Test
    public void connectDeviceReusesDeviceControlOnlyWhileDisconnected() {
        mPlugin.init();
        BluetoothDevice first = found("00:00:00:00:00:01", "A");
        BluetoothDevice second = found("00:00:00:00:00:02", "B");
        mPlugin.connectDevice("A");

        // A has not reported a connection, so the same DeviceControl is reused for B and closes
        // A's link first.
        mPlugin.connectDevice("B");
        assertEquals("B", mPlugin.getConnectedDeviceName());
        assertTrue(shadowOf(shadowOf(first).getBluetoothGatts().get(0)).isClosed());
        shadowOf(second).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // Once B reports connected, a request for A is ignored.
        mPlugin.connectDevice("A");
        assertEquals("B", mPlugin.getConnectedDeviceName());
    }

    @Test
    public void lifeCycleWithoutDeviceControlStopsScanAndForgetsDevices() {
        mPlugin.init();
        found("00:00:00:00:00:01", "A");
        // Without a DeviceControl, onPause stops the scan and clears the found devices, and
        // onResume scans again.
        mPlugin.onPause();
        assertFalse(mPlugin.isScanning());
        assertEquals("", mPlugin.getAvailableDevicesLit());
        mPlugin.onResume();
        assertTrue(mPlugin.isScanning());
    }

    @Test
    public void lifeCycleDisconnectsReconnectsAndCloses() {
        mPlugin.init();
        BluetoothDevice device = found("00:00:00:00:00:01", "A");
        mPlugin.connectDevice("A");
        // The shadow's link reports this connection and the disconnect that onPause asks for.
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).notifyConnection(device.getAddress());
        assertTrue(mPlugin.isConnected());

        mPlugin.onPause();
        // This turns false only because the shadow link reports the disconnect.
        assertFalse(mPlugin.isConnected());

        mPlugin.onResume();
        // onResume opens a second link to the same device and also resumes scanning.
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        assertTrue(mPlugin.isScanning());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(mPlugin.isConnected());

        mPlugin.onDestroy();
        // onDestroy closes the newer link, at index 1, and clears the state directly.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(1)).isClosed());
        assertFalse(mPlugin.isConnected());
    }
}
