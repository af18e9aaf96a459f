/*
 * Wraps the platform's default Bluetooth adapter so callers need no null checks: initialize
 * fetches the adapter, and each other accessor first checks isAvailable, returning null or false
 * instead of touching a missing adapter.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

@SuppressLint("InlinedApi") public class BluetoothAdapterHelper {
    /**
     * Null until initialize runs, and stays null after it on a device with no Bluetooth adapter;
     * public so BluetoothUtils can hand it out.
     */
    public BluetoothAdapter adapter = null;

    public void stopDiscovery() {
        if(!isAvailable()) return;
        adapter.cancelDiscovery();
    }

    public String getActionFound() {
        if(!isAvailable()) return null;
        return BluetoothDevice.ACTION_FOUND;
    }
    public String getActionRequestEnable() {
        if(!isAvailable()) return null;
        return BluetoothAdapter.ACTION_REQUEST_ENABLE;
    }
    public Set getBondedDevices() {
        if(!isAvailable()) return null;
        return adapter.getBondedDevices();
    }
    @SuppressLint("HardwareIds")
    public String getAddress() {
        if(!isAvailable()) return null;
        return adapter.getAddress();
    }

    public String getName() {
        if(!isAvailable()) return null;
        return adapter.getName();
    }

    public String getExtraDevice() {
        if(!isAvailable()) return null;
        return BluetoothDevice.EXTRA_DEVICE;
    }

    /**
     * Re-fetches the default adapter on every call; the result tells callers whether the other
     * methods will do real work.
     */
    public boolean initialize() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        return isAvailable();
    }

    public boolean isEnabled() {
        if(!isAvailable()) return false;
        return adapter.isEnabled();
    }
    public boolean startDiscovery() {
        if(!isAvailable()) return false;
        return adapter.startDiscovery();
    }

    public boolean isAvailable() {
        return (adapter != null);
    }
}
