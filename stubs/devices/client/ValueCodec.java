// Stand-in for the MSPOS SDK's value codec (client.ValueCodec), as com/mellelor/pos/ActKktSettingsMsPos calls it
// to store the register's tax-system modes. Not the vendor's code and not its format: a mode is kept as its decimal
// text, which client.AnalyticsClient.setModes stores as it is given.
package client;

public final class ValueCodec {
    private ValueCodec() {
    }

    public static String encode(Integer value) {
        return String.valueOf(value);
    }
}
