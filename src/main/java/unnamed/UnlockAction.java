package unnamed;

import com.brivetor.player.ui.LiveActivity;

/** Opens a locked category once its PIN was given; it stays unlocked until another category is chosen. */
public final class UnlockAction implements Runnable {
    public final LiveActivity activity;
    public final String categoryId;
    public final boolean focusChannel;

    public UnlockAction(LiveActivity activity, String categoryId, boolean focusChannel) {
        this.activity = activity;
        this.categoryId = categoryId;
        this.focusChannel = focusChannel;
    }

    @Override
    public final void run() {
        activity.unlocked_cat = categoryId;
        activity.loadCategory(categoryId, focusChannel);
    }
}
