/*
 * Declares a single no-argument callback for signalling that diagnostics have finished.
 */
package app.dialog;

public interface DiagnosticsCallback {
    void onDiagnosticsDone();
}
