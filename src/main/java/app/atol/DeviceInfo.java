package app.atol;

/**
 * What the ATOL register reports about itself (queryData, device data type 0): its description
 * text as the driver gives it.
 */
public class DeviceInfo {

	private final String info;

	public DeviceInfo(String info) {
		this.info = info;
	}
}
