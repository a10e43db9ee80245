package unnamed;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.brivetor.player.ui.LiveActivity;
import com.brivetor.player.ui.SettingsActivity;
import com.lusoplay.player.R;

/** Click listeners of {@link LiveActivity}'s header and drawer; {@code selector} picks which one runs. */
public final class LiveClickListener implements View.OnClickListener {
    public final LiveActivity activity;
    public final int selector;

    public LiveClickListener(LiveActivity activity, int i) {
        this.activity = activity;
        this.selector = i;
    }

    @Override
    public final void onClick(View view) {
        LiveActivity activity = this.activity;
        switch (this.selector) {
            case 0:
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                return;
            case 1: {
                // The sort chooser: the choice is saved as the live sort, the icon follows it and
                // the open category reloads in that order.
                SortMode[] modes = SortMode.values();
                String[] labels = new String[modes.length];
                for (int i = 0; i < modes.length; i++) {
                    labels[i] = modes[i].label;
                }
                int checked = activity.prefs.sortMode("live").ordinal();
                new AlertDialog.Builder(activity).setTitle("Ordenar canais")
                        .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                            dialog.dismiss();
                            activity.prefs.setSortMode("live", modes[which]);
                            activity.updateSortIcon();
                            activity.loadCategory(activity.current_cat, false);
                        })
                        .show();
                return;
            }
            case 2: {
                // The logo opens the drawer, or closes it when open.
                if (activity.drawer_open) {
                    activity.closeDrawer(true);
                    return;
                }
                activity.drawer_open = true;
                Drawers.open(activity.findViewById(R.id.live_bottom_nav), activity.findViewById(R.id.drawer_scrim));
                return;
            }
            default:
                // 3: a tap on the scrim closes the drawer.
                activity.closeDrawer(true);
                return;
        }
    }
}
