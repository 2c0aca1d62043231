package printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.mellelor.pos.lib.LibApp;

import app.model.Printer;
import connection.ConnectionType;
import w0.AppSettings;
import w0.CacheManager;

/**
 * Whether printing is on (the chosen printer's flag) and whether its device answers. Screens check
 * it before they open or close a shift or send a document, and show its errors.
 */
public final class PrinterState {

    /** The code of a device that does not answer. */
    public static final String CODE_UNREACHABLE = "990";

    /** The code of a card operation the printer's device does not take from here. */
    public static final String CODE_NOT_SUPPORTED = "991";

    private static volatile boolean connected;

    private PrinterState() {
    }

    public interface Callback {
        void onResult(PrinterResult result);
    }

    public static boolean isEnabled() {
        return CacheManager.getPrinter().isEnabled();
    }

    public static void setEnabled(boolean enabled) {
        Printer printer = CacheManager.getPrinter();
        printer.setEnabled(enabled);
        CacheManager.savePrinter(printer);
    }

    /** Whether the printer's device also takes cards (a PAX terminal printing the receipts). */
    public static boolean isAvailable() {
        Printer printer = CacheManager.getPrinter();
        return printer.isEnabled() && printer.getConnection().getType() == ConnectionType.PAX;
    }

    /** What the last check found. */
    public static boolean isConnected() {
        return connected;
    }

    /** Checks that the printer answers; the result comes on the main thread. */
    public static void checkState(Context context, Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        AppSettings.checkServer(success -> {
            connected = success;
            PrinterResult result = success
                    ? new PrinterResult(true, "0", "", "", "")
                    : new PrinterResult(false, CODE_UNREACHABLE,
                            LibApp.getContext().getString(com.mellelor.pos.R.string.printer_not_reachable), "", "");
            main.post(() -> callback.onResult(result));
        });
    }

    /**
     * Voids a card payment of the printer's terminal made in this shift (receipt code and card
     * mask of the payment). The terminal is reached only through its payment app, which answers an
     * activity and not this context, so the answer is a refusal with its message.
     */
    public static void reverse(Context context, double amount, String receiptCode, String cardMask, Callback callback) {
        refuse(callback);
    }

    /** Refunds a card payment of the printer's terminal from an earlier shift; see reverse. */
    public static void refund(Context context, double amount, String receiptCode, String cardMask, Callback callback) {
        refuse(callback);
    }

    private static void refuse(Callback callback) {
        PrinterResult result = new PrinterResult(false, CODE_NOT_SUPPORTED,
                LibApp.getContext().getString(com.mellelor.pos.R.string.printer_card_not_supported), "", "");
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }

    public static void showError(Context context, PrinterResult result) {
        new AlertDialog.Builder(context)
                .setTitle(com.mellelor.pos.R.string.printer_error)
                .setMessage(result.getMessage() + " (" + result.getCode() + ")")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
