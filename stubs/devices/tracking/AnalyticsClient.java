// Stand-in for the outside analytics SDK's client (tracking.AnalyticsClient), which no registry reachable here
// serves. It keeps no session: nothing is being uploaded (isActive false) and tracking is not switched off
// (isDisabled false), and a reported event goes nowhere.
package tracking;

public class AnalyticsClient {
    private static final AnalyticsClient instance = new AnalyticsClient();

    public static AnalyticsClient getInstance() {
        return instance;
    }

    public boolean isActive() {
        return false;
    }

    public boolean isDisabled() {
        return false;
    }

    /** With no session, the closed shift of the named user is not reported anywhere. */
    public void trackShiftClosed(String name, Object properties) {
    }

    /** With no session, the opened shift of the named user is not reported anywhere. */
    public void trackShift(String name, Object properties) {
    }

    public void report(Object event, Object extra) {
    }

    /** With no session, the user who opened a shift is not sent anywhere. */
    public void setUserId(String name, Object properties) {
    }
}
