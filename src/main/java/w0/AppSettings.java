/*
 * Keeps the receipt printer's settings in the app preferences and turns each printout into ESC/POS
 * bytes sent over TCP to the printer CacheManager holds. Every public print method builds a
 * Receipt of text lines, label/value pairs or an image and hands it to print. print applies the
 * auto gate and the printer checks, encodes the bytes at once with the current code page, width
 * and drawer slot, and queues a job on the single worker. Each job opens its own socket, writes
 * and closes, while pending tracks the queued jobs for cancelPending. loadPrinters and checkServer
 * run on threads of their own and call back from them.
 */
package w0;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.mellelor.pos.lib.LibApp;

import org.json.JSONException;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.model.Document;
import app.model.DocumentItem;
import app.model.DocumentPayment;
import app.model.Printer;
import app.model.Shift;
import connection.ConnectionType;

/**
 * The receipt printer's settings (paper width 58 or 80 mm, code page, drawer slot, printing
 * automatically) and its print queue. Receipts, text slips, print-format lines, reports and
 * images are turned into ESC/POS and sent in order, on one worker thread, to the printer chosen
 * in CacheManager (a LAN printer at its host and port). A request made with auto = true prints only
 * while automatic printing is on; one the user asked for prints always.
 */
public final class AppSettings {

    private static final String TAG = "AppSettings";
    private static final String PREF_PRINT_WIDTH = "pref_print_width";
    private static final String PREF_PRINT_WIDTH_ALT = "pref_print_width_alt";
    private static final String PREF_CHARSET = "pref_printer_charset";
    private static final String PREF_SLOT = "pref_printer_slot";
    private static final String PREF_PRINT_AUTO = "pref_print_auto";
    /**
     * The port the LAN scan probes; printers found there are stored with it.
     */
    private static final int PRINTER_PORT = 9100;
    /**
     * Connect timeout in milliseconds for both the reachability check and every printout.
     */
    private static final int TIMEOUT = 3000;

    /**
     * One worker thread, so printouts go out in the order print queued them and two receipts never
     * share the printer's connection at once.
     */
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * Futures of queued printouts, added by print and removed by each job when it ends. The list
     * is synchronized because the worker and the callers touch it from different threads.
     */
    private static final List<Future<?>> pending = Collections.synchronizedList(new ArrayList<>());

    private AppSettings() {
    }

    /** Printers found on the LAN, one by one and then all. */
    public interface PrinterListCallback {
        void onPrinterAdded(Printer printer);

        void onPrintersLoaded(ArrayList<Printer> printers);
    }

    /** Whether the chosen printer answers. */
    public interface CheckCallback {
        void onResult(boolean success);
    }

    private static SharedPreferences prefs() {
        return LibApp.getPreferences();
    }

    /**
     * print uses 48 columns only for 80; any other stored width, the default 58 included, gives 32
     * columns.
     */
    public static int getPrintWidth() {
        return prefs().getInt(PREF_PRINT_WIDTH, 58);
    }

    public static void setPrintWidth(int width) {
        prefs().edit().putInt(PREF_PRINT_WIDTH, width).apply();
    }

    /** The paper width of the second (kitchen, label) printout. */
    public static int getPrintWidthAlt() {
        return prefs().getInt(PREF_PRINT_WIDTH_ALT, 58);
    }

    public static void setPrintWidthAlt(int width) {
        prefs().edit().putInt(PREF_PRINT_WIDTH_ALT, width).apply();
    }

    /**
     * Must be a charset name this runtime can encode. When it cannot, print logs the error and
     * drops the printout.
     */
    public static String getCharset() {
        return prefs().getString(PREF_CHARSET, "CP866");
    }

    public static void setCharset(String charset) {
        prefs().edit().putString(PREF_CHARSET, charset).apply();
    }

    /** The cash drawer's slot (pin 0 or 1); -1 none. */
    public static int getSlot() {
        // A negative slot leaves the drawer command out of every printout.
        return prefs().getInt(PREF_SLOT, -1);
    }

    public static void setSlot(int slot) {
        prefs().edit().putInt(PREF_SLOT, slot).apply();
    }

    public static boolean isPrintAuto() {
        return prefs().getBoolean(PREF_PRINT_AUTO, true);
    }

    /** Keeps the printer chosen; fails on a code page this device cannot encode. */
    public static void savePrinter(Printer printer) throws UnsupportedEncodingException {
        "".getBytes(getCharset());
        // Reached only when the stored code page encodes; otherwise getBytes above throws
        // UnsupportedEncodingException and the printer is not saved.
        CacheManager.savePrinter(printer);
    }

    public static void setPrinterAddress(InetSocketAddress address) {
        Printer printer = CacheManager.getPrinter();
        printer.setAddress(address);
        CacheManager.savePrinter(printer);
    }

    public static void setPrinterPort(int port) {
        Printer printer = CacheManager.getPrinter();
        InetSocketAddress address = printer.getAddress();
        // Keeps the host and swaps the port; createUnresolved does no lookup here, and a printer
        // without an address keeps none.
        printer.setAddress(address != null ? InetSocketAddress.createUnresolved(address.getHostString(), port) : null);
        CacheManager.savePrinter(printer);
    }

    /** Looks for printers on this device's LAN (port 9100), off the main thread. */
    public static void loadPrinters(PrinterListCallback callback) {
        new Thread(() -> {
            ArrayList<Printer> found = new ArrayList<>();
            // Each LAN host is tried in turn with a 200 ms connect timeout, so a full subnet of
            // 253 hosts can take about 50 seconds.
            for (InetAddress host : lanHosts()) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, PRINTER_PORT), 200);
                    // A host that accepts on 9100 becomes an enabled LAN printer named by its IP
                    // address.
                    Printer printer = new Printer();
                    printer.setName(host.getHostAddress());
                    printer.setAddress(new InetSocketAddress(host.getHostAddress(), PRINTER_PORT));
                    printer.setConnection(new connection.ConnectionConfig(ConnectionType.LAN));
                    printer.setEnabled(true);
                    found.add(printer);
                    // Called on this background thread for each answering host; onPrintersLoaded
                    // follows once with all of them, so callers must move to the main thread for
                    // UI work.
                    callback.onPrinterAdded(printer);
                } catch (IOException ignored) {
                }
            }
            callback.onPrintersLoaded(found);
        }).start();
    }

    private static List<InetAddress> lanHosts() {
        List<InetAddress> hosts = new ArrayList<>();
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isLoopback() || !network.isUp()) {
                    continue;
                }
                for (InterfaceAddress address : network.getInterfaceAddresses()) {
                    // Only IPv4 addresses with a prefix of 24 or more are walked, and even a
                    // narrower network is scanned as its whole last-octet range; wider networks
                    // such as /16 are skipped.
                    if (!(address.getAddress() instanceof Inet4Address) || address.getNetworkPrefixLength() < 24) {
                        continue;
                    }
                    // Own address a.b.c.20 gives candidates a.b.c.1 to a.b.c.254 without a.b.c.20.
                    byte[] own = address.getAddress().getAddress();
                    for (int i = 1; i < 255; i++) {
                        // Java bytes are signed, so the mask is needed: an own octet of 200 reads
                        // as -56 and would never equal i.
                        if (i != (own[3] & 0xff)) {
                            hosts.add(InetAddress.getByAddress(new byte[]{own[0], own[1], own[2], (byte) i}));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A failure ends the walk; the hosts collected up to then are still returned and
            // probed.
            Log.e(TAG, "lanHosts", e);
        }
        return hosts;
    }

    /** Tries to reach the chosen printer, off the main thread. */
    public static void checkServer(CheckCallback callback) {
        // The callback runs on this new thread, not the main one; PrinterState posts the result to
        // the main thread itself.
        new Thread(() -> {
            Printer printer = CacheManager.getPrinter();
            boolean success = false;
            // No address means failure without any connection attempt; the enabled flag is not
            // looked at here.
            if (printer.getAddress() != null) {
                // Success only means a TCP connection opened within the timeout; the socket is
                // closed at once.
                try (Socket socket = open(printer)) {
                    success = true;
                } catch (IOException e) {
                    Log.w(TAG, "checkServer", e);
                }
            }
            callback.onResult(success);
        }).start();
    }

    /** Opens this app's system settings page (permissions for the camera, USB and Bluetooth). */
    public static void openComponentSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)));
    }

    /** Before a cash operation: the drawer is opened on its slot (with a feed and cut, as after a receipt). */
    public static void update() {
        // An empty receipt with auto FALSE always passes the auto gate, so the printer is reset,
        // feeds, cuts and pulses the drawer when a slot is set.
        print(new Receipt(), Boolean.FALSE);
    }

    /** Drops the printouts still waiting. */
    public static void cancelPending() {
        synchronized (pending) {
            for (Future<?> job : pending) {
                // cancel(false) drops jobs that have not started; a job already writing to the
                // printer finishes.
                job.cancel(false);
            }
            pending.clear();
        }
    }

    /** A slip of text lines, and a link (the receipt's QR address) printed after them. */
    public static void sendTextRequest(List lines, String link, Boolean auto) {
        Receipt receipt = new Receipt();
        // Each line goes through String.valueOf, so a non-string prints its toString and a null
        // prints "null".
        for (Object line : lines) {
            receipt.text(String.valueOf(line));
        }
        if (!TextUtils.isEmpty(link)) {
            receipt.text(link);
        }
        print(receipt, auto);
    }

    /** The print-format lines the backend made for a receipt. */
    public static void saveLines(JSONArray lines, Boolean auto) {
        Receipt receipt = new Receipt();
        for (int i = 0; i < lines.length(); i++) {
            // Each entry is one text part; a newline inside it becomes a separate printed line.
            receipt.text(lines.optString(i));
        }
        print(receipt, auto);
    }

    /** A receipt made here from the document: store, number, lines, totals and payments. */
    public static void sendDocumentRequest(Document document, String storeTitle, Map totals, Boolean auto) {
        Receipt receipt = new Receipt();
        addDocument(receipt, document, storeTitle, totals);
        print(receipt, auto);
    }

    /** A fiscal receipt: the document, then the register's details and the fiscal sign. */
    public static void printFiscalReceipt(Document document, JSONObject response, String storeTitle, String company,
                                          String taxId, String address, String machine, String serial,
                                          String cashier, Boolean auto) {
        Receipt receipt = new Receipt();
        // No totals map here; the register details follow the document and the fiscal sign comes
        // last, and empty details are skipped.
        addDocument(receipt, document, storeTitle, null);
        for (String detail : new String[]{company, taxId, address, machine, serial, cashier, document.getFiscalSign()}) {
            if (!TextUtils.isEmpty(detail)) {
                receipt.text(detail);
            }
        }
        print(receipt, auto);
    }

    /** A report the fiscal register or its cloud made, with its three header values. */
    public static void saveReport(JSONObject report, boolean auto, String first, String second, String third) {
        Receipt receipt = new Receipt();
        for (String header : new String[]{first, second, third}) {
            if (!TextUtils.isEmpty(header)) {
                receipt.text(header);
            }
        }
        // names() is null for an empty report, which then prints only the headers. Each key prints
        // on the left with its value as text on the right.
        JSONArray names = report.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.optString(i);
            receipt.pair(name, report.optString(name));
        }
        print(receipt, auto);
    }

    /** The shift's totals; amount stands for the cash in the drawer. */
    public static void saveShift(Shift shift, double amount) {
        Receipt receipt = new Receipt();
        receipt.text(shift.getStoreName());
        receipt.text("#" + shift.getNumber());
        // The "=" line shows the amount the caller gives, not a sum of the two lines above.
        receipt.pair("+", money(shift.getSalesAmount()));
        receipt.pair("-", money(shift.getRefundAmount()));
        receipt.pair("=", money(amount));
        // Always prints, whatever the automatic printing setting.
        print(receipt, Boolean.FALSE);
    }

    /** An image (base64 PNG or JPEG) the backend made for a receipt. */
    public static void sendImageRequest(String base64, Boolean auto) {
        if (TextUtils.isEmpty(base64)) {
            return;
        }
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // decodeByteArray gives null for bytes that are not an image, and nothing is printed then.
        if (bitmap == null) {
            Log.w(TAG, "sendImageRequest: not an image");
            return;
        }
        Receipt receipt = new Receipt();
        receipt.image(bitmap);
        print(receipt, auto);
    }

    /**
     * A document as a fiscal app handed it back (JSON, or its text): the title, its number and
     * fiscal number, the items (name, quantity x price) and the total.
     */
    public static void saveDocumentJson(Object json, String title, Boolean auto) {
        JSONObject doc;
        try {
            // A JSONObject is used as it is; anything else is parsed from its text, and text that
            // is not a JSON object prints nothing.
            doc = json instanceof JSONObject ? (JSONObject) json : new JSONObject(String.valueOf(json));
        } catch (JSONException e) {
            Log.w(TAG, "saveDocumentJson: not a document", e);
            return;
        }
        Receipt receipt = new Receipt();
        if (!TextUtils.isEmpty(title)) {
            receipt.text(title);
        }
        receipt.text("#" + doc.optString("number"));
        JSONArray items = doc.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                receipt.text(item.optString("name"));
                // The quantity prints as the JSON holds it, and the line total is computed:
                // quantity 2 and price 1.5 give "2 x 1.50" and "3.00".
                receipt.pair(item.optString("quantity") + " x " + money(item.optDouble("price", 0)),
                        money(item.optDouble("quantity", 0) * item.optDouble("price", 0)));
            }
        }
        receipt.pair("=", money(doc.optDouble("total", 0)));
        if (!TextUtils.isEmpty(doc.optString("fiscal_number"))) {
            receipt.text(doc.optString("fiscal_number"));
        }
        print(receipt, auto);
    }

    /**
     * Order on paper: store title, number, for each item its title and then quantity x price with
     * the line total, the document total, each payment, the extra totals, and the document's URL
     * last.
     */
    private static void addDocument(Receipt receipt, Document document, String storeTitle, Map totals) {
        if (!TextUtils.isEmpty(storeTitle)) {
            receipt.text(storeTitle);
        }
        receipt.text("#" + document.getNumber());
        for (DocumentItem item : document.getItems()) {
            receipt.text(item.getTitle());
            receipt.pair(quantity(item.getQuantity()) + " x " + money(item.getPrice()), money(item.getTotal()));
        }
        receipt.pair("=", money(document.getTotal()));
        for (DocumentPayment payment : document.getPayments()) {
            // A payment without an account gets an empty label, so only its amount shows on the
            // right.
            receipt.pair(payment.getAccount() != null ? String.valueOf(payment.getAccount()) : "", money(payment.getAmount()));
        }
        if (totals != null) {
            // Each entry of the untyped map prints key and value through String.valueOf.
            for (Object entry : totals.entrySet()) {
                Map.Entry pair = (Map.Entry) entry;
                receipt.pair(String.valueOf(pair.getKey()), String.valueOf(pair.getValue()));
            }
        }
        if (!TextUtils.isEmpty(document.getUrl())) {
            receipt.text(document.getUrl());
        }
    }

    /**
     * Locale.US keeps a decimal point on every device: 3.5 gives "3.50" and -2 gives "-2.00".
     */
    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Whole quantities print without ".0": 2.0 gives "2", while 1.25 stays "1.25".
     */
    private static String quantity(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static void print(Receipt receipt, Boolean auto) {
        // Only auto TRUE checks the setting; FALSE or null always prints.
        if (Boolean.TRUE.equals(auto) && !isPrintAuto()) {
            return;
        }
        Printer printer = CacheManager.getPrinter();
        // A disabled printer or one without an address drops the printout; it is only logged.
        if (!printer.isEnabled() || printer.getAddress() == null) {
            Log.w(TAG, "print: no printer");
            return;
        }
        byte[] bytes;
        try {
            // Bytes are built on the caller's thread with the settings read now, so a later change
            // of width or code page does not alter printouts already queued.
            bytes = receipt.bytes(getCharset(), getPrintWidth() == 80 ? 48 : 32, getSlot());
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "print", e);
            return;
        }
        // A one-element array lets the job refer to its own Future, so it can remove itself from
        // pending when it ends.
        Future<?>[] job = new Future<?>[1];
        job[0] = queue.submit(() -> {
            // Each printout opens its own connection and closes it after the flush; a failure is
            // logged and that printout is lost with no retry.
            try (Socket socket = open(printer)) {
                OutputStream out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                Log.e(TAG, "print", e);
            } finally {
                pending.remove(job[0]);
            }
        });
        // Registered so cancelPending can reach the job while it waits in the queue.
        pending.add(job[0]);
    }

    private static Socket open(Printer printer) throws IOException {
        InetSocketAddress address = printer.getAddress();
        Socket socket = new Socket();
        // A new address is built from the host string, so a host stored unresolved is looked up
        // here on each connect.
        socket.connect(new InetSocketAddress(address.getHostString(), address.getPort()), TIMEOUT);
        return socket;
    }

    /** One printout in ESC/POS: text lines wrapped to the paper, label/value pairs, images. */
    private static final class Receipt {
        /**
         * Holds Strings, String[] label/value pairs and Bitmaps, printed in the order they were
         * added.
         */
        private final List<Object> parts = new ArrayList<>();

        void text(String text) {
            if (text != null) {
                parts.add(text);
            }
        }

        void pair(String label, String value) {
            parts.add(new String[]{label, value});
        }

        void image(Bitmap bitmap) {
            parts.add(bitmap);
        }

        byte[] bytes(String charset, int columns, int slot) throws UnsupportedEncodingException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ESC @ resets the printer first, so settings left by an earlier printout do not carry
            // over.
            out.write(0x1B);
            out.write('@');
            for (Object part : parts) {
                if (part instanceof Bitmap) {
                    raster(out, (Bitmap) part);
                    continue;
                }
                String text;
                if (part instanceof String[]) {
                    String[] pair = (String[]) part;
                    // The gap right-aligns the value: with 32 columns, "=" and "12.50" get 26
                    // spaces. A pair too long for the paper gets one space and is then wrapped
                    // below.
                    int gap = Math.max(1, columns - pair[0].length() - pair[1].length());
                    text = pair[0] + " ".repeat(gap) + pair[1];
                } else {
                    text = (String) part;
                }
                // The limit of -1 keeps trailing empty strings, so blank lines at the end of a
                // text still print.
                for (String line : text.split("\n", -1)) {
                    // start == 0 lets an empty line print as one blank line. Longer lines are cut
                    // every columns characters, e.g. 70 characters at 32 columns give 32, 32 and
                    // 6. Characters are counted, not encoded bytes.
                    for (int start = 0; start < line.length() || start == 0; start += columns) {
                        byte[] encoded = line.substring(start, Math.min(line.length(), start + columns)).getBytes(charset);
                        out.write(encoded, 0, encoded.length);
                        out.write('\n');
                    }
                }
            }
            // Feed, cut, and open the drawer on its slot.
            out.write(0x1B);
            // ESC d 4 feeds four lines so the last text clears the cutter.
            out.write('d');
            out.write(4);
            out.write(0x1D);
            // GS V with mode 1 is the partial cut.
            out.write('V');
            out.write(1);
            if (slot >= 0) {
                out.write(0x1B);
                out.write('p');
                out.write(slot);
                // ESC p takes the drawer pin and the on and off pulse times in 2 ms units, here 50
                // ms on and 500 ms off.
                out.write(25);
                out.write(250);
            }
            return out.toByteArray();
        }

        /** GS v 0: the image in black and white, one bit a dot. */
        private static void raster(ByteArrayOutputStream out, Bitmap bitmap) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Each row is padded to whole bytes: a width of 100 dots gives 13 bytes, and the 4
            // extra dots stay blank.
            int rowBytes = (width + 7) / 8;
            out.write(0x1D);
            out.write('v');
            out.write('0');
            out.write(0);
            // Width in bytes and height in dots are sent low byte first, as GS v 0 expects.
            out.write(rowBytes & 0xff);
            out.write(rowBytes >> 8);
            out.write(height & 0xff);
            out.write(height >> 8);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < rowBytes * 8; x += 8) {
                    int b = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int px = x + bit;
                        if (px < width) {
                            int c = bitmap.getPixel(px, y);
                            // Brightness with the usual 0.299, 0.587 and 0.114 weights for red,
                            // green and blue, scaled by 1000 to stay in integers.
                            int luma = ((c >> 16 & 0xff) * 299 + (c >> 8 & 0xff) * 587 + (c & 0xff) * 114) / 1000;
                            // A dot is black only when the pixel is mostly opaque and dark, so
                            // transparent areas print white.
                            if ((c >>> 24) > 127 && luma < 128) {
                                // The highest bit is the leftmost dot of the eight.
                                b |= 0x80 >> bit;
                            }
                        }
                    }
                    out.write(b);
                }
            }
        }
    }
}
