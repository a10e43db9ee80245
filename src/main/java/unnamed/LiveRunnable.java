package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivetor.player.ui.LiveActivity;

/** Runnables of {@link LiveActivity}; {@code selector} picks which one runs. */
public final class LiveRunnable implements Runnable {
    public final LiveActivity activity;
    public final int selector;

    public LiveRunnable(LiveActivity activity, int i) {
        this.activity = activity;
        this.selector = i;
    }

    // The position of a category in the list shown, -1 when it is not there.
    private static int categoryIndex(LiveActivity activity, String categoryId) {
        int index = 0;
        for (ZapperChannel category : activity.categoryAdapter.getCurrentList()) {
            if (Checks.same(category.id, categoryId)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    @Override
    public final void run() {
        LiveActivity activity = this.activity;
        switch (this.selector) {
            case 0:
                // The pause after the last digit is over.
                activity.commitNumericInput();
                return;
            case 1: {
                // The category list changed while Favoritos is open: it is brought into view.
                int index = categoryIndex(activity, "__favourites__");
                if (index >= 0) {
                    activity.categoriesView.scrollToPosition(index);
                }
                return;
            }
            case 2:
                // The category list changed: the open category stays marked where it now is.
                activity.categoryAdapter.select(activity.current_cat);
                return;
            default: {
                // 3, after a category load on TV: the current channel's row takes focus when the
                // screen still awaits its first focus or neither list holds it.
                if (!activity.isTv || activity.current == null) {
                    return;
                }
                if (!activity.awaiting_initial_focus && (activity.categoriesView.findFocus() != null
                        || activity.channelsView.findFocus() != null)) {
                    return;
                }
                int index = activity.visible.indexOf(activity.current);
                RecyclerView.ViewHolder holder = index >= 0 ? activity.channelsView.findViewHolderForAdapterPosition(index) : null;
                if (holder != null && holder.itemView.requestFocus()) {
                    activity.awaiting_initial_focus = false;
                }
                return;
            }
        }
    }
}
