package w0;

import android.content.Context;
import android.media.MediaPlayer;

import com.mellelor.pos.R;

/**
 * Sounds that tell the cashier how a scan or a cart action went.
 */
public final class Feedback {

    private Feedback() {
    }

    /** The error beep. */
    public static void playError(Context context) {
        playSound(context, R.raw.error_beep);
    }

    /** The beep of a scan or a line that went in. */
    public static void playSuccess(Context context) {
        playSound(context, R.raw.success_beep);
    }

    /** Plays a raw sound resource once and frees the player when it ends. */
    public static void playSound(Context context, int resId) {
        MediaPlayer player = MediaPlayer.create(context, resId);
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
