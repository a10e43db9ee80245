package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Runnables on a RecyclerView; {@code selector} picks which one runs. */
public final class RecyclerViewRunnable implements Runnable {
    public final RecyclerView list;
    public final int selector;

    public RecyclerViewRunnable(RecyclerView list, int selector) {
        this.list = list;
        this.selector = selector;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0: {
                // Focus left the cards: when no card took it over, every card is shown undimmed at
                // its normal size again.
                if (list.findFocus() != null) {
                    return;
                }
                for (int i = 0; i < list.getChildCount(); i++) {
                    View child = list.getChildAt(i);
                    child.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(80L).start();
                }
                return;
            }
            default:
                break;
        }
    }
}
