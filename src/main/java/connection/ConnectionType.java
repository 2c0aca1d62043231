package connection;

/**
 * How a printer is reached.
 */
public enum ConnectionType {
    NONE,
    LAN,
    BLUETOOTH,
    SUNMI,
    PAX
}
