/*
 * Holds the printer settings and converts them to and from JSON. Host and port together form the
 * network address: an empty host means no address and port -1 means unset. The connection type is
 * stored by its enum name and read back with valueOf, falling back to NONE. getBluetoothDevices
 * lists the phone's paired devices for choosing a Bluetooth printer.
 */
package app.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import connection.ConnectionConfig;
import connection.ConnectionType;

/**
 * The receipt printer the app prints on: its name, description, network address, mode and whether
 * printing is on. JSON: {"name", "description", "host", "port", "mode", "enabled", "secure",
 * "connection": NONE, LAN, BLUETOOTH, SUNMI or PAX}.
 */
public class Printer implements Serializable {
    private String name = "";
    private String description = "";
    private String host = "";
    /**
     * -1 marks an unset port, which getAddress turns into 0.
     */
    private int port = -1;
    private int mode;
    private boolean enabled;
    private boolean secure;
    /**
     * Starts as NONE, so a printer with no saved connection, or with an unreadable one, still has
     * a config.
     */
    private ConnectionConfig connection = new ConnectionConfig(ConnectionType.NONE);

    public Printer() {
    }

    /**
     * The connection object is shared with the source, not copied.
     */
    public Printer(Printer other) {
        name = other.name;
        description = other.description;
        host = other.host;
        port = other.port;
        mode = other.mode;
        enabled = other.enabled;
        secure = other.secure;
        connection = other.connection;
    }

    /** The printer used until one is chosen: none, printing off. */
    public static Printer createDefault() {
        // Gives an empty name and host, port -1, printing disabled and a NONE connection.
        return new Printer();
    }

    public static Printer fromJson(JSONObject json) {
        Printer printer = new Printer();
        printer.name = json.optString("name", "");
        printer.description = json.optString("description", "");
        printer.host = json.optString("host", "");
        printer.port = json.optInt("port", -1);
        printer.mode = json.optInt("mode", 0);
        printer.enabled = json.optBoolean("enabled", false);
        printer.secure = json.optBoolean("secure", false);
        try {
            // valueOf needs the exact enum name. An unknown name throws IllegalArgumentException,
            // which is printed, leaving the NONE default in place.
            printer.connection = new ConnectionConfig(ConnectionType.valueOf(json.optString("connection", "NONE")));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return printer;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Writes the connection type by name so that fromJson's valueOf reads it back. A
            // JSONException is printed and the partly filled object is returned.
            json.put("name", name).put("description", description).put("host", host).put("port", port)
                    .put("mode", mode).put("enabled", enabled).put("secure", secure)
                    .put("connection", connection.getType().name());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public InetSocketAddress getAddress() {
        // An empty host gives null. Otherwise it returns an unresolved address, so no lookup
        // happens here, and port -1 is mapped to 0; for example, a host with port -1 gives that
        // host with port 0.
        return TextUtils.isEmpty(host) ? null : InetSocketAddress.createUnresolved(host, Math.max(port, 0));
    }

    public void setAddress(InetSocketAddress address) {
        // A null address clears the host to empty and the port to -1, the unset state that
        // getAddress maps back to null.
        host = address != null ? address.getHostString() : "";
        port = address != null ? address.getPort() : -1;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isSecure() { return secure; }
    public ConnectionConfig getConnection() { return connection; }

    /** The Bluetooth devices paired with this phone, the ones a Bluetooth printer can be. */
    public Set<BluetoothDevice> getBluetoothDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter, the result is an empty set rather than null.
        return adapter != null ? adapter.getBondedDevices() : Collections.emptySet();
    }
    public void setConnection(ConnectionConfig connection) { this.connection = connection; }
}
