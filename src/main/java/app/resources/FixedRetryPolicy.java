/*
 * Volley retry policy with a single attempt and a fixed timeout: retry rethrows the error at once,
 * so a request fails on its first error and the retry count stays 0.
 */
package app.resources;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

public class FixedRetryPolicy implements RetryPolicy {
    private int timeoutMs;

    public FixedRetryPolicy(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return 0;
    }

    @Override
    public int getCurrentTimeout() {
        return this.timeoutMs;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        throw error;
    }
}
