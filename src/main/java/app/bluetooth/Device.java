package app.bluetooth;

/**
 * A device seen on the link, read from its description "address:port:info:client"
 * (the port is the Bluetooth name on a Bluetooth link).
 */
public class Device {
    public String address = "";
    public String port = "";
    // the device's id (info and client), used as the folder name for its files
    public String message = "";

    public void parse(String text) {
        address = "";
        port = "";
        message = "";
        if (text == null) return;
        String[] parts = text.split(":", 3);
        address = parts[0].trim();
        if (parts.length > 1) port = parts[1].trim();
        if (parts.length > 2) message = parts[2];
    }

    /** "address:port", or null when no address is set. */
    public String getTarget() {
        if (address == null || address.length() == 0) return null;
        return port.length() == 0 ? address : address + ":" + port;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        String target = getTarget();
        if (target == null) return "";
        return message.length() == 0 ? target : target + " (" + message + ")";
    }
}
