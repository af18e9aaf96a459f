package app.bluetooth;

/** Settings shared by the device link: TCP port, pause between file blocks, this side's id. */
public class Defaults {
    // TCP port the waiting device listens on (ConnectManager adds its port offset)
    public static int port = 5640;
    // this app's id, sent after the device info in the handshake and used by the peer as the folder name
    public static String clientInfo = "";
    // pause in ms between sent file blocks and between polls for a reply
    public static long sendDelay = 10;
    // shelf type of this app, set from the settings
    public static int shelfType = 0;
}
