/*
 * Exposes static Bluetooth operations over one lazily created BluetoothAdapterHelper shared by all
 * callers. Most public methods call initialize first, then forward to the helper inside a try
 * block. Any exception becomes a log entry and a null or false result. The action and extra
 * strings are copied from the helper only after a successful initialize, so until then they keep
 * their placeholder values.
 */
package app.bluetooth;

import android.app.Activity;
import android.content.Intent;

import com.evvinia.lib.utility.AppLog;

import java.util.Set;

public class BluetoothUtils {
    /**
     * Null both before the first initialize and after a failed one, so a failed initialize is
     * retried on the next call.
     */
    private static BluetoothAdapterHelper helper = null;

    /**
     * Placeholder until initialize succeeds, then the platform's action name for a found device.
     */
    public static String actionFound = "x";
    protected static String extraDevice = "x";
    protected static String actionRequestEnable = "x";

    public static void stopDiscovery() {
        initialize();
        try {
            if(helper != null) {
                helper.stopDiscovery();
            }
        }
        catch(Exception e) {
            AppLog.verbose("Bluetooth", "cannot cancel discovery: " + e.getMessage());
        }
    }

    /**
     * Creates the helper only when none exists; if no adapter is found it discards the helper, so
     * isAvailable reports false and later calls try again.
     */
    private static void initialize() {
        try {
            if(helper == null) {
                helper = new BluetoothAdapterHelper();
                if(helper.initialize() ==false) {
                    helper = null;
                }
                else {
                    actionFound =  helper.getActionFound();
                    extraDevice = helper.getExtraDevice();
                    actionRequestEnable = helper.getActionRequestEnable();
                }
            }
        } catch (Exception e) {
            AppLog.verbose("Networking", "unable to init bluetooth: " + e.getMessage());
        }
    }

    public static Object getAdapter() {
        initialize();
        try {
            if(helper != null) {
                return helper.adapter;
            }
        }
        catch(Exception e) {
            AppLog.verbose("Bluetooth", "cannot get adapter: " + e.getMessage());
        }
        return null;
    }

    public static Set getBondedDevices() {
        initialize();
        try {
            if(helper != null) {
                return helper.getBondedDevices();
            }
        }
        catch(Exception e) {
            AppLog.verbose("Bluetooth", "cannot get bonded devices: " + e.getMessage());
        }
        return null;
    }

    public static String getAddress() {
        initialize();
        try {
            if(helper != null) {
                // Converts the platform's colon form to dots, e.g. 00:11:22:AA:BB:CC becomes
                // 00.11.22.AA.BB.CC; a null address throws inside the try, so the method returns
                // null.
                return toDotAddress(helper.getAddress());
            }
        }
        catch(Exception e) {
            AppLog.verbose("Bluetooth", "cannot get mac: " + e.getMessage());
        }
        return null;
    }

    public static String getName() {
        initialize();
        try {
            if(helper != null) {
                return helper.getName();
            }
        }
        catch(Exception e) {
            AppLog.verbose("Bluetooth", "cannot get name: " + e.getMessage());
        }
        return null;
    }

    public static boolean isEnabled() {
        initialize();
        try {
            if(helper != null) {
                return helper.isEnabled();
            }
        }
        catch(Exception e) {
            AppLog.verbose("Bluetooth", "cannot get enabled: " + e.getMessage());
        }
        return false;
    }
    public static boolean startDiscovery() {
        initialize();
        try {
            if(helper != null) {
                return helper.startDiscovery();
            }
        }
        catch(Exception e) {
            AppLog.verbose("Bluetooth", "cannot start discovery: " + e.getMessage());
        }
        return false;
    }

    public static boolean isAvailable() {
        initialize();
        return (helper != null);
    }

    /**
     * Does not call initialize, so the intent's action is whatever actionRequestEnable holds at
     * that moment; a failure to start the activity is logged and gives false.
     */
    public static boolean showConnectDialog(Activity act, int requestCode) {
        try {
            Intent intent = new Intent(actionRequestEnable);
            act.startActivityForResult(intent, requestCode);
            return true;
        }
        catch(Exception e) {
            AppLog.verbose("Bluetooth", "cannot show connect dialog: " + e.getMessage());
        }
        return false;
    }
    public static String toColonAddress(String in) {
        return in.replace('.',':');
    }
    public static String toDotAddress(String in) {
        return in.replace(':','.');
    }

}
