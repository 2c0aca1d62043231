package app.calls;

import android.os.StrictMode;

import java.util.concurrent.Callable;

public final class CallRunner {

    private CallRunner() {
    }

    /**
     * Runs the call with disk reads allowed on this thread, as preference reads need, and puts
     * the thread's policy back afterwards.
     */
    public static Object run(Callable<?> call) throws Exception {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            return call.call();
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
