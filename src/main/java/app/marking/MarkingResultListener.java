/*
 * Receives the outcome of requestMarkCheck as a MarkingResult that wraps its bundle.
 */
package app.marking;

public interface MarkingResultListener {

    void onResult(MarkingResult markingResult);
}
