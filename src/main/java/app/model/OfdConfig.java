package app.model;

import java.io.Serializable;

/**
 * The fiscal data operator the register sends its documents to: name, host, port and tax number.
 */
public class OfdConfig implements Serializable {
    private final String name;
    private final String host;
    private final int port;
    private final String inn;

    public OfdConfig(String name, String host, int port, String inn) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.inn = inn;
    }

    public String getName() { return name; }
    public String getHost() { return host; }
    public int getPort() { return port; }
    public String getInn() { return inn; }
}
