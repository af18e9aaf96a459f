package app.bluetooth;

import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** Network helpers for the device link: this device's address and description. */
public class ByteBuffers {

    public static boolean isAvailable() {
        return getLocalAddress().length() > 0;
    }

    /** The first IPv4 address of an active interface other than loopback, else the loopback address. */
    public static String getLocalAddress() {
        String loopback = "";
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!(a instanceof Inet4Address)) continue;
                    if (!a.isLoopbackAddress()) return a.getHostAddress();
                    loopback = a.getHostAddress();
                }
            }
        } catch (Exception ignored) {}
        return loopback;
    }

    /** Describes this device for the peer. */
    public static String getInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static void copy(byte[] src, byte[] dst, int offset, int len) {
        System.arraycopy(src, 0, dst, offset, len);
    }
}
