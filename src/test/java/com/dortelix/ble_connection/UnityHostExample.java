/*
 * Makes the Unity side's calls to MyPlugin in order as one session, printing each result instead
 * of asserting it. Device names come from the devices system property as a comma list and the
 * device to connect from the connect property, both empty by default. Each name gets an address
 * built from its index and goes to the scan callback; the session then stops scanning, connects,
 * pauses, resumes and destroys, with answer giving the device's connection reports.
 */
package com.dortelix.ble_connection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the Unity game's part, which a C# script does through AndroidJavaClass.
 * Robolectric stands in for Android and its Bluetooth shadows for the devices in range.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyPlugin.mainActivity = activity;
        MyPlugin plugin = MyPlugin.getInstance();
        plugin.init();

        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Map<String, BluetoothDevice> devices = new HashMap<String, BluetoothDevice>();
        String[] names = System.getProperty("devices", "").split(",");
        for (int i = 0; i < names.length; i++) {
            // An unset property splits to one empty string, so it adds no devices; skipped entries
            // still use up an index.
            if (names[i].isEmpty()) {
                continue;
            }
            // The last byte is the entry's index in hex, so "A,,B" gives 00 for A and 02 for B; a
            // repeated name keeps only its last device in the map.
            BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", i));
            shadowOf(device).setName(names[i]);
            devices.put(names[i], device);
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        }
        // idle runs tasks already due without moving the clock, so the ten-second scan limit does
        // not fire here.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("getAvailableDevicesLit: " + plugin.getAvailableDevicesLit());
        System.out.println("isScanning: " + plugin.isScanning());
        plugin.stopScanning();
        System.out.println("after stopScanning, isScanning: " + plugin.isScanning());

        String name = System.getProperty("connect", "");
        // An unknown or empty name gives a null device, which answer skips, so the session still
        // runs to the end with no reports.
        BluetoothDevice device = devices.get(name);
        plugin.connectDevice(name);
        answer(device, BluetoothProfile.STATE_CONNECTED, 0);
        System.out.println("isConnected: " + plugin.isConnected());
        System.out.println("getConnectedDeviceName: " + plugin.getConnectedDeviceName());

        // Counting links before onPause lets the answer after onResume fire only if onResume
        // opened a new one: with one link before, a second must exist.
        int links = device == null ? 0 : shadowOf(device).getBluetoothGatts().size();
        plugin.onPause();
        answer(device, BluetoothProfile.STATE_DISCONNECTED, 0);
        System.out.println("after onPause, isConnected: " + plugin.isConnected() + ", isScanning: " + plugin.isScanning());
        plugin.onResume();
        answer(device, BluetoothProfile.STATE_CONNECTED, links);
        System.out.println("after onResume, isConnected: " + plugin.isConnected() + ", isScanning: " + plugin.isScanning());
        plugin.onDestroy();
        System.out.println("after onDestroy, isConnected: " + plugin.isConnected() + ", isScanning: " + plugin.isScanning());
    }

    /** The device reports a state when the plug-in has opened more GATT links to it than the given count. */
    private static void answer(BluetoothDevice device, int state, int links) {
        // A count of 0 accepts any link, which is how the first connect and the disconnect after
        // onPause are answered.
        if (device != null && shadowOf(device).getBluetoothGatts().size() > links) {
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, state);
        }
    }
}
