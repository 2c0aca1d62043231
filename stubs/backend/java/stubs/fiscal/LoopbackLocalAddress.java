/*
 * STAND-IN, not app code: the machine's network interfaces as the app sees them in tests and
 * local runs. LibHelper.getLocalIpAddress answers a loopback address here, so the LAN fiscal
 * register's subnet scan (FiscalClient.scanHosts) only ever probes 127.0.0.x. Registered for
 * every test in src/test/resources/robolectric.properties.
 */
package stubs.fiscal;

import com.mellelor.pos.lib.LibHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LibHelper.class)
public class LoopbackLocalAddress {

    @Implementation
    public static String getLocalIpAddress() {
        return "127.0.0.1";
    }
}
