/*
 * Runs an activity full screen with the system bars hidden. The flags are set before the base
 * onCreate runs, and a hide is scheduled each time the window regains focus. After 100 ms
 * hideUiRunnable runs, and it posts the immersive flags again 300 ms later.
 */
package app.resources;

import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

public abstract class ImmersiveActivity extends BaseDialogActivity {
    /**
     * Created along with the activity on the main thread, so its runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    private final Runnable showSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            // Sticky immersive mode: status and navigation bars hidden
            ImmersiveActivity.this.getWindow().getDecorView().setSystemUiVisibility(4871);
        }
    };
    private final Runnable hideActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            androidx.appcompat.app.ActionBar supportActionBar = ImmersiveActivity.this.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.hide();
            }
        }
    };
    private final Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
            ImmersiveActivity.this.postSystemUiHide();
        }
    };

    /**
     * Removing the pending runnable first restarts the delay, so rapid focus changes leave only
     * one hide pending.
     */
    private void scheduleHide(int i) {
        this.handler.removeCallbacks(this.hideUiRunnable);
        this.handler.postDelayed(this.hideUiRunnable, i);
    }

    private void postSystemUiHide() {
        this.handler.removeCallbacks(this.hideActionBarRunnable);
        this.handler.postDelayed(this.showSystemUiRunnable, 300L);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        getWindow().getDecorView().setSystemUiVisibility(4871);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(bundle);
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
    }

    @Override
    public void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        // Only gaining focus schedules a hide, and the flags are applied 100 ms + 300 ms = 400 ms
        // after focus returns.
        if (z) {
            scheduleHide(100);
        }
    }
}
