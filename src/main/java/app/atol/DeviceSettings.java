package app.atol;

/**
 * The register settings AtolUtils reads from and writes to the ATOL device: the OFD and ISM
 * addresses, the OFD channel, the two print flags, the default tax system, the FN's tax systems
 * (a bit mask) and the FFD version (120 and above for marking codes).
 */
public class DeviceSettings {

	private final String ofdAddress;
	private final int ofdPort;
	private final String ismAddress;
	private final int ismPort;
	private final String ofdDns;
	private final int ofdChannel;
	private final boolean printReceipt;
	private final boolean printShiftReport;
	private final int defaultTaxSystem;
	private final int fnTaxSystems;
	private final int ffdVersion;

	public DeviceSettings(String ofdAddress, int ofdPort, String ismAddress, int ismPort, String ofdDns, int ofdChannel,
			boolean printReceipt, boolean printShiftReport, int defaultTaxSystem, int fnTaxSystems, int ffdVersion) {
		this.ofdAddress = ofdAddress;
		this.ofdPort = ofdPort;
		this.ismAddress = ismAddress;
		this.ismPort = ismPort;
		this.ofdDns = ofdDns;
		this.ofdChannel = ofdChannel;
		this.printReceipt = printReceipt;
		this.printShiftReport = printShiftReport;
		this.defaultTaxSystem = defaultTaxSystem;
		this.fnTaxSystems = fnTaxSystems;
		this.ffdVersion = ffdVersion;
	}

	public String getOfdAddress() {
		return ofdAddress;
	}

	public int getOfdPort() {
		return ofdPort;
	}

	public String getIsmAddress() {
		return ismAddress;
	}

	public int getIsmPort() {
		return ismPort;
	}

	public String getOfdDns() {
		return ofdDns;
	}

	public int getOfdChannel() {
		return ofdChannel;
	}

	public boolean isPrintReceipt() {
		return printReceipt;
	}

	public boolean isPrintShiftReport() {
		return printShiftReport;
	}

	public int getDefaultTaxSystem() {
		return defaultTaxSystem;
	}

	public int getFnTaxSystems() {
		return fnTaxSystems;
	}

	public int getFfdVersion() {
		return ffdVersion;
	}
}
