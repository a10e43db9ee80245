package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import com.brivetor.player.ui.LiveActivity;

/** Scroll listeners; {@code selector} picks which one runs. */
public final class ChannelScrollListener extends RecyclerView.OnScrollListener {
    public final int selector;
    public final LiveActivity activity;

    public ChannelScrollListener(int i, LiveActivity activity) {
        this.selector = i;
        this.activity = activity;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        switch (this.selector) {
            case 1:
                // Once the channel list comes to rest, the rows now shown get their EPG.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    activity.prefetchEpg();
                }
                return;
            default:
                break;
        }
    }
}
