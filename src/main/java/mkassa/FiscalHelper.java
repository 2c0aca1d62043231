package mkassa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mellelor.pos.R;

import java.util.ArrayList;

import app.model.Document;
import types.DocumentType;

/**
 * The mKassa app (mode 12), reached by intent: receipts and the shift's open and close. The app
 * answers with extras "isSuccess", "errors" (a list of texts) and "data" (a map with "url" and "id").
 * Without the app installed no intent is made.
 */
public final class FiscalHelper {

    public static final String ACTION = "mkassa.intent.action.FISCAL";
    public static final String EXTRA_OPERATION = "operation";
    public static final String EXTRA_DOCUMENT = "document";

    private FiscalHelper() {
    }

    public enum ErrorType {
        UNKNOWN(R.string.error_unknown);

        private final Integer code;

        ErrorType(int code) {
            this.code = code;
        }

        /** The text's string resource. */
        public Integer getCode() {
            return code;
        }
    }

    /** A sale, or a return of the sale whose fiscal number the document carries. */
    public static Intent createIntent(Context context, Document doc, DocumentType type) {
        Intent intent = intent(context, type == DocumentType.RETURN_SALE ? "return" : "sale");
        if (intent != null) {
            intent.putExtra(EXTRA_DOCUMENT, new DocumentJsonBuilder().build(doc).toString());
        }
        return intent;
    }

    /** The Z report, which closes the app's shift. */
    public static Intent createIntent(Context context) {
        return intent(context, "close_shift");
    }

    /** Opens the app's shift; its answer is not awaited. */
    public static void start(Activity activity) {
        Intent intent = intent(activity, "open_shift");
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    /** The app's error texts, one a line. */
    public static String joinErrors(ArrayList<String> errors) {
        return errors == null ? "" : TextUtils.join("\n", errors);
    }

    private static Intent intent(Context context, String operation) {
        Intent intent = new Intent(ACTION).putExtra(EXTRA_OPERATION, operation);
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }
}
