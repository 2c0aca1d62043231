package fiscal.newcas;

/**
 * The outcome of opening a shift on the fiscal register. The error is a message text or a string
 * resource id.
 */
public interface ShiftCallback {

    void onSuccess();

    void onError(Object error);
}
