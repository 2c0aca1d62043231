package fiscal.newcas;

import com.mellelor.pos.lib.Callbacks.ResultListener;
import com.mellelor.pos.lib.Callbacks.SaleListener;

import java.util.List;

import app.model.Document;
import app.ui.main.ShiftDetailFragment2.MessageCallback;
import app.ui.main.ShiftFragment.ShiftActionCallback;

/**
 * A fiscal register driven as a service (NewCasFiscal, mode 11): sale and return receipts, the
 * shift, the X report and the connection check. Results come back through the callbacks.
 */
public interface FiscalService {

    String getProviderName();

    /** A sale, or a return of the receipt with the given fiscal (FD) number. */
    void printReceipt(SaleListener listener, Document doc, String sourceFdNumber, List orders);

    void printSale(SaleListener listener, Document doc);

    void openShift(ShiftCallback callback);

    void closeShift(ShiftActionCallback callback);

    void printLastDocument();

    void printXReport(MessageCallback callback);

    void checkConnection(ResultListener listener);
}
