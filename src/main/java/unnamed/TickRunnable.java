package unnamed;

import android.os.SystemClock;
import android.widget.ProgressBar;

import com.brivetor.player.ui.LiveActivity;
import com.lusoplay.player.R;

/** Timed ticks; {@code selector} picks which one runs. */
public final class TickRunnable implements Runnable {
    public final int selector;
    public final LiveActivity activity;

    public TickRunnable(int i, LiveActivity activity) {
        this.selector = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 10: {
                // The numeric overlay's bar empties over the 900 ms after the last digit, redrawn
                // every 30 ms while an entry is open.
                LiveActivity activity = this.activity;
                long elapsed = SystemClock.elapsedRealtime() - activity.last_key_time;
                int left = (int) Math.max(0L, Math.min(100L, 100L - elapsed * 100L / 900L));
                ProgressBar progress = (ProgressBar) activity.findViewById(R.id.numeric_progress);
                if (progress != null) {
                    progress.setProgress(left);
                }
                if (activity.numeric_input.length() > 0 && left > 0) {
                    activity.numeric_handler.postDelayed(this, 30L);
                }
                return;
            }
            default:
                break;
        }
    }
}
