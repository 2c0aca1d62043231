// Stand-in for a receipt printer on the LAN (ESC/POS over a raw TCP socket, as w0.AppSettings prints to the
// printer chosen in CacheManager). It is not a vendor's code: a socket on the loopback address that keeps the
// bytes of every connection as one printout. A test points the app's printer at host() and port().
package lanprinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class LanPrinter {
    private final ServerSocket server;
    private final List<byte[]> printouts = new ArrayList<>();

    private LanPrinter() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::serve, "LanPrinter");
        accept.setDaemon(true);
        accept.start();
    }

    public static LanPrinter start() throws IOException {
        return new LanPrinter();
    }

    public String host() {
        return server.getInetAddress().getHostAddress();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The printouts received so far, each the bytes of one connection. */
    public synchronized List<byte[]> printouts() {
        return new ArrayList<>(printouts);
    }

    /** Waits up to timeoutMs for at least count printouts. */
    public synchronized List<byte[]> await(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (printouts.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return new ArrayList<>(printouts);
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                ByteArrayOutputStream printout = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    printout.write(buffer, 0, n);
                }
                // A connection that sent nothing (a reachability check) is no printout.
                if (printout.size() > 0) {
                    synchronized (this) {
                        printouts.add(printout.toByteArray());
                        notifyAll();
                    }
                }
            } catch (IOException e) {
                // closed
            }
        }
    }
}
