package app.bluetooth;

import android.os.Handler;

import com.evvinia.lib.utility.AppLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Base of the client connections: besides connecting to one device it can scan for devices that
 * wait for a connection. Each target is pinged and every device that answers with its
 * description is collected (event 14020 per device, 14010 at the end, 14011 when the scan fails).
 */
public abstract class SecureConnection extends LinkConnection {
    // true when the scan covers every reachable device, false when only the given target is asked
    public boolean acceptResponses = true;
    // a target that does not answer is asked again
    public boolean autoReconnect = true;

    private final ArrayList<Device> found = new ArrayList<>();
    private int connectCount = 0;

    public SecureConnection(Handler callbackHandler) {
        super(callbackHandler);
    }

    /** Opens a link to the connection's own target; in[0]/out[0] receive its streams. */
    protected abstract Closeable openLink(InputStream[] in, OutputStream[] out) throws Exception;

    @Override
    protected boolean initialize() throws Exception {
        connectCount = 0;
        return true;
    }

    // a dropped link is connected again (up to three tries) while autoReconnect is set
    @Override
    protected boolean tryConnect() throws Exception {
        Exception last = null;
        for (int i = 0; i < 3 && !stopRequested; i++) {
            if (i > 0) Thread.sleep(1000);
            try {
                InputStream[] in = new InputStream[1];
                OutputStream[] out = new OutputStream[1];
                linked(openLink(in, out), in[0], out[0]);
                connectCount++;
                return true;
            } catch (IOException e) {
                last = e;
                if (connectCount == 0) break;
            }
        }
        if (stopRequested) return false;
        throw last != null ? last : new IOException("Not connected");
    }

    @Override
    protected boolean shouldReconnect() {
        return autoReconnect && !stopRequested;
    }

    /** Targets to ping: every reachable device when acceptResponses is set, else the connection's own target. */
    protected abstract List<String> getScanTargets();

    /** Opens a link to the target; in[0]/out[0] receive its streams. */
    protected abstract Closeable openProbe(String target, InputStream[] in, OutputStream[] out) throws Exception;

    public boolean startScan() {
        final List<String> targets = getScanTargets();
        if (targets == null) return false;
        synchronized (found) {
            found.clear();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int attempts = (!acceptResponses && autoReconnect) ? 3 : 1;
                    ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(32, targets.size())));
                    for (final String target : targets) {
                        final int tries = attempts;
                        pool.execute(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < tries && !stopRequested; i++) {
                                    if (probe(target)) break;
                                    try { Thread.sleep(500); } catch (InterruptedException ignored) {}
                                }
                            }
                        });
                    }
                    pool.shutdown();
                    pool.awaitTermination(5, TimeUnit.MINUTES);
                    if (stopRequested) return;
                    synchronized (found) {
                        notifyCallback(14010, null, new ArrayList<>(found));
                    }
                } catch (Exception e) {
                    AppLog.verbose("Networking", logPrefix + " Scan Error: " + e.getMessage());
                    notifyCallback(14011, e.getMessage(), null);
                }
            }
        }).start();
        return true;
    }

    // pings one target and reads its answer; true when it answered
    private boolean probe(String target) {
        Closeable link = null;
        try {
            InputStream[] in = new InputStream[1];
            OutputStream[] out = new OutputStream[1];
            link = openProbe(target, in, out);
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(out[0]));
            w.write("[*[png]*]");
            w.newLine();
            w.flush();
            BufferedReader r = new BufferedReader(new InputStreamReader(in[0]));
            for (int waited = 0; !r.ready() && waited < 3000; waited += 50) Thread.sleep(50);
            String line = r.ready() ? r.readLine() : null;
            if (line == null || !line.startsWith("[*[ack]*]")) return false;
            addDevice(line.substring(9), getProbedAddress(target));
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (link != null) link.close();
            } catch (Exception ignored) {}
        }
    }

    /** The address to keep for a device that answered the ping, or null for the one it describes. */
    protected String getProbedAddress(String target) {
        return null;
    }

    @Override
    protected void onAck(String data) {
        addDevice(data, null);
    }

    private void addDevice(String data, String address) {
        Device device = new Device();
        device.parse(data);
        if (address != null) device.address = address;
        if (device.getTarget() == null) return;
        synchronized (found) {
            for (Device d : found)
                if (d.getTarget().equals(device.getTarget())) return;
            found.add(device);
            notifyCallback(14020, null, new ArrayList<>(found));
        }
    }
}
