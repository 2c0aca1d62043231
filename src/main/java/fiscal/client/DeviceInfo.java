package fiscal.client;

/**
 * What the LAN fiscal register reports in /cgi/state: its model, name and serial number.
 */
public class DeviceInfo {

    private final String model;
    private final String name;
    private final String serial;

    public DeviceInfo(String model, String name, String serial) {
        this.model = model;
        this.name = name;
        this.serial = serial;
    }
}
