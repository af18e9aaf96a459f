package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Connects over RFCOMM to a device waiting with this app's service; scans bonded devices and
 * devices found by discovery. Addresses are passed in dot form ("AA.BB.CC.DD.EE.FF").
 */
public class BluetoothClientConnection extends SecureConnection {
    // service record of the app's device link
    static final UUID SERVICE_ID = UUID.fromString("8a3c6f2e-5d41-4b7a-9e0c-3f17d2a6b954");
    private static final ArrayList<String> discovered = new ArrayList<>();
    private static BroadcastReceiver receiver = null;

    private final String address;
    private final String name;

    public BluetoothClientConnection(Handler callbackHandler, String address, String name) {
        super(callbackHandler);
        this.address = address;
        this.name = name;
        logPrefix = "BT Client";
    }

    /** Collects the devices that discovery finds, for the scan. */
    public static void initialize(Context context) {
        if (receiver != null || BluetoothUtils.getAdapter() == null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothUtils.extraDevice);
                if (device == null) return;
                synchronized (discovered) {
                    if (!discovered.contains(device.getAddress())) discovered.add(device.getAddress());
                }
            }
        };
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(BluetoothUtils.actionFound));
    }

    @Override
    public String getHost() {
        return address;
    }

    @Override
    public String getPort() {
        return name;
    }

    private static BluetoothDevice getDevice(String address) {
        BluetoothAdapter adapter = (BluetoothAdapter) BluetoothUtils.getAdapter();
        if (adapter == null) return null;
        return adapter.getRemoteDevice(BluetoothUtils.toColonAddress(address).toUpperCase());
    }

    @Override
    protected Closeable openLink(InputStream[] in, OutputStream[] out) throws Exception {
        BluetoothUtils.stopDiscovery();
        return openProbe(address, in, out);
    }

    // bonded and discovered devices, or only the given device
    @Override
    protected List<String> getScanTargets() {
        List<String> list = new ArrayList<>();
        if (BluetoothUtils.getAdapter() == null) return null;
        if (!acceptResponses) {
            list.add(address);
            return list;
        }
        java.util.Set bonded = BluetoothUtils.getBondedDevices();
        if (bonded != null)
            for (Object d : bonded) list.add(BluetoothUtils.toDotAddress(((BluetoothDevice) d).getAddress()));
        synchronized (discovered) {
            for (String a : discovered)
                if (!list.contains(BluetoothUtils.toDotAddress(a))) list.add(BluetoothUtils.toDotAddress(a));
        }
        BluetoothUtils.startDiscovery();
        return list;
    }

    @Override
    protected Closeable openProbe(String target, InputStream[] in, OutputStream[] out) throws Exception {
        BluetoothDevice device = getDevice(target);
        if (device == null) throw new IOException("Bluetooth not available");
        BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERVICE_ID);
        try {
            s.connect();
            in[0] = s.getInputStream();
            out[0] = s.getOutputStream();
        } catch (Exception e) {
            s.close();
            throw e;
        }
        return s;
    }

    // the probed address, since a device may not know its own Bluetooth address
    @Override
    protected String getProbedAddress(String target) {
        return target;
    }
}
