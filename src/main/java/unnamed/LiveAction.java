package unnamed;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import com.brivetor.player.ui.LiveActivity;
import com.brivetor.player.ui.MultiViewActivity;
import com.brivetor.player.ui.SettingsActivity;
import com.lusoplay.player.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

/**
 * Actions of {@link LiveActivity}; {@code selector} picks which one runs: 0 and 1 are the TV keys
 * of the category and channel rows (position, key code, event), 2 runs an entry of the action
 * menu (its index), 3 to 10 are the rail's entries in rail order.
 */
public final class LiveAction implements NavAction, Function1, Function3 {
    public final int selector;
    public final LiveActivity activity;

    public LiveAction(LiveActivity activity, int i) {
        this.selector = i;
        this.activity = activity;
    }

    // Focuses the current channel's row, or the channel list when no channel is current.
    private static void focusCurrentChannel(LiveActivity activity) {
        int index = activity.current != null ? activity.visible.indexOf(activity.current) : -1;
        if (index >= 0) {
            new ScrollToRunnable(activity, index, 1).run();
        } else {
            activity.channelsView.requestFocus();
        }
    }

    @Override
    public final Object invoke(Object position, Object key, Object keyEvent) {
        LiveActivity activity = this.activity;
        int row = (Integer) position;
        int keyCode = (Integer) key;
        switch (this.selector) {
            case 0: {
                // Category rows: right goes to the channels, up from the first row to the header.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    focusCurrentChannel(activity);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && row == 0) {
                    return LiveActivity.focusHeaderButton(activity, false);
                }
                return false;
            }
            case 1: {
                // Channel rows: left goes back to the open category, up from the first row to the
                // header, Menu toggles the favourite and Info opens the guide.
                Channel channel = activity.channelAdapter.getItem(row);
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    int index = 0;
                    for (ZapperChannel category : activity.categoryAdapter.getCurrentList()) {
                        if (Checks.same(category.id, activity.current_cat)) {
                            break;
                        }
                        index++;
                    }
                    RecyclerView.ViewHolder holder = activity.categoriesView.findViewHolderForAdapterPosition(index);
                    if (holder != null) {
                        holder.itemView.requestFocus();
                    } else {
                        activity.categoriesView.requestFocus();
                    }
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && row == 0) {
                    return LiveActivity.focusHeaderButton(activity, false);
                }
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    activity.toggleFavourite(channel, "Favoritos");
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_INFO) {
                    activity.openGuide(channel, false);
                    return true;
                }
                return false;
            }
            default:
                return false;
        }
    }

    @Override
    public final Object invoke(Object choice) {
        LiveActivity activity = this.activity;
        // The action menu's entries, in Helpers.ACTIONS order.
        switch ((Integer) choice) {
            case 0:
                activity.findViewById(R.id.header_refresh).performClick();
                break;
            case 1: {
                View sort = activity.findViewById(R.id.header_sort);
                if (sort != null) {
                    sort.performClick();
                }
                break;
            }
            case 2:
                activity.openGuideForCurrent();
                break;
            case 3:
                activity.selectCategory("__catchup__", activity.isTv);
                break;
            case 4:
                activity.toggleFavourite(activity.current, "Favoritos");
                break;
            case 5:
                LiveActivity.openSection(activity, "search", true, 0);
                break;
            default: {
                // The multi-view screen gets the line's channels the user may tune, with those of
                // the category unlocked with the PIN, so that its remembered channels are found.
                ArrayList channels = activity.allowedLiveChannels();
                String unlocked = activity.unlockedCategoryId();
                if (!unlocked.isEmpty()) {
                    channels.addAll(LiveActivity.channelsForCategory(activity, unlocked));
                }
                activity.startActivity(new Intent(activity, MultiViewActivity.class)
                        .putExtra("channelContextToken", ChannelContexts.put(activity, channels)));
                break;
            }
        }
        return Unit.INSTANCE;
    }

    @Override
    public final void invoke() {
        LiveActivity activity = this.activity;
        switch (this.selector) {
            case 3:
                LiveActivity.openSection(activity, "home", false, 0);
                return;
            case 4:
                // Live is this screen: back to its channels.
                focusCurrentChannel(activity);
                return;
            case 5:
                LiveActivity.openSection(activity, "movies", false, 0);
                return;
            case 6:
                LiveActivity.openSection(activity, "series", false, 0);
                return;
            case 7:
                LiveActivity.openSection(activity, "favourites", false, 0);
                return;
            case 8:
                LiveActivity.openSection(activity, "recent", false, 0);
                return;
            case 9:
                LiveActivity.openSection(activity, "search", true, 0);
                return;
            default:
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                return;
        }
    }
}
