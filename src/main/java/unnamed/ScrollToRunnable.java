package unnamed;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivetor.player.ui.LiveActivity;

/** Scrolls of {@link LiveActivity}'s lists to a row; {@code selector} picks the list. */
public final class ScrollToRunnable implements Runnable {
    public final LiveActivity activity;
    public final int index;
    public final int selector;

    public ScrollToRunnable(LiveActivity activity, int index, int i) {
        this.activity = activity;
        this.index = index;
        this.selector = i;
    }

    @Override
    public final void run() {
        LiveActivity activity = this.activity;
        int index = this.index;
        switch (this.selector) {
            case 0:
                // The category row goes to the start of the list.
                ((LinearLayoutManager) activity.categoriesView.getLayoutManager()).scrollToPositionWithOffset(index, 0);
                return;
            default: {
                // 1: the channel row goes to the top; on TV it takes focus once the list has laid
                // it out.
                RecyclerView list = activity.channelsView;
                ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(index, 0);
                if (activity.isTv) {
                    list.post(() -> {
                        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
                        if (holder != null) {
                            holder.itemView.requestFocus();
                        }
                    });
                }
                return;
            }
        }
    }
}
