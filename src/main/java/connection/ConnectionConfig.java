package connection;

import java.io.Serializable;

/**
 * The connection of a printer: its type.
 */
public class ConnectionConfig implements Serializable {
    private final ConnectionType type;

    public ConnectionConfig(ConnectionType type) {
        this.type = type;
    }

    public ConnectionType getType() {
        return type;
    }
}
