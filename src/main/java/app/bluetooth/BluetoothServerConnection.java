package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;

/** Waits for the other device on an RFCOMM channel of this app's service; after a link ends it waits again. */
public class BluetoothServerConnection extends LinkConnection {
    private final String address;
    private final String name;
    private BluetoothServerSocket server = null;

    public BluetoothServerConnection(Handler callbackHandler, String address, String name) {
        super(callbackHandler);
        this.address = address;
        this.name = name;
        logPrefix = "BT Server";
    }

    @Override
    public String getHost() {
        return address;
    }

    @Override
    public String getPort() {
        return name;
    }

    @Override
    protected boolean initialize() throws Exception {
        BluetoothAdapter adapter = (BluetoothAdapter) BluetoothUtils.getAdapter();
        if (adapter == null || !adapter.isEnabled()) throw new IOException("Bluetooth not available");
        server = adapter.listenUsingRfcommWithServiceRecord(name == null ? "" : name, BluetoothClientConnection.SERVICE_ID);
        listening(server);
        return true;
    }

    @Override
    protected boolean tryConnect() throws Exception {
        while (!stopRequested) {
            long start = System.currentTimeMillis();
            try {
                BluetoothSocket s = server.accept(1000);
                linked(s, s.getInputStream(), s.getOutputStream());
                return true;
            } catch (IOException e) {
                if (stopRequested) return false;
                // a timeout just waits again; a quick failure means the channel is gone
                if (System.currentTimeMillis() - start < 500) throw e;
            }
        }
        return false;
    }
}
