package printer;

/**
 * The answer of the receipt printer's device: success, or an error code ("990" the device is not
 * reachable) and message; for a card operation of its terminal also the new receipt code (RRN) and
 * the card mask.
 */
public class PrinterResult {

    private final boolean success;
    private final String code;
    private final String message;
    private final String rrn;
    private final String cardMask;

    public PrinterResult(boolean success, String code, String message, String rrn, String cardMask) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.rrn = rrn;
        this.cardMask = cardMask;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getRrn() {
        return rrn;
    }

    public String getCardMask() {
        return cardMask;
    }
}
