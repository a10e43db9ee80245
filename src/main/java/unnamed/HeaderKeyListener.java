/*
 * Handles D-pad presses on the live screen's header, acting only on key-down events. Selector 2 is
 * the only handling. Down scrolls to the playing channel's row, or focuses the channel list when
 * that row is not shown. Left moves focus to the rail. Every other key or selector returns false,
 * so the system's own focus search still runs.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

import com.brivetor.player.ui.LiveActivity;
import com.lusoplay.player.R;

/** D-pad keys of {@link LiveActivity}'s header; {@code selector} picks which handling runs. */
public final class HeaderKeyListener implements View.OnKeyListener {
    public final LiveActivity activity;
    public final int selector;

    public HeaderKeyListener(LiveActivity activity, int i) {
        this.activity = activity;
        this.selector = i;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // Returning false for key-up passes it on, so each press acts once.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        switch (this.selector) {
            case 2: {
                // The TV header buttons: down goes to the current channel, left to the rail.
                LiveActivity activity = this.activity;
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // indexOf gives -1 when the current channel is not among the visible rows,
                    // which is treated like having no current channel.
                    int index = activity.current != null ? activity.visible.indexOf(activity.current) : -1;
                    if (index >= 0) {
                        // Run directly rather than posted, so the scroll happens within this key
                        // event.
                        new ScrollToRunnable(activity, index, 1).run();
                    } else {
                        activity.channelsView.requestFocus();
                    }
                    // Down is consumed in both branches, so the default focus search does not move
                    // focus a second time.
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // The key counts as handled only if the rail actually took focus; otherwise
                    // default navigation goes on.
                    return activity.findViewById(R.id.rail_live).requestFocus();
                }
                return false;
            }
            default:
                return false;
        }
    }
}
