package ofd;

import org.json.JSONObject;

import java.util.List;

import app.model.Document;
import app.model.Payment;

/**
 * The OFD24 cloud register, second API version (mode 8): the same service, address and token as
 * OfdApi. A receipt's answer carries result_data.data {link, txt, operatorResponse {"1040": the
 * fiscal sign}}.
 */
public final class Ofd24Api {

    private Ofd24Api() {
    }

    public interface Callback extends OfdApi.Callback {
    }

    /** Checks the register and opens its shift (OpenShiftDialog's pre-step). */
    public static void openShift(Callback callback) {
        OfdApi.post("/api/v2/shift/open", new JSONObject(), callback);
    }

    public static void sendDocument(Document doc, List payments, Callback callback) {
        OfdApi.post("/api/v2/receipt", OfdApi.receipt(doc, payments), callback);
    }

    /** Cash out (CREDIT, MOVE) or in (DEBIT). */
    public static void submit(Payment payment, Callback callback) {
        OfdApi.post("/api/v2/cash", OfdApi.cash(payment), callback);
    }

    /** The Z report, which closes the shift. */
    public static void closeShift(Callback callback) {
        OfdApi.post("/api/v2/shift/close", new JSONObject(), callback);
    }
}
