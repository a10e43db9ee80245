package unnamed;

import android.view.View;

import com.brivetor.player.ui.LiveActivity;

import java.util.List;

/** An entry of the phone's bottom bar or the drawer: opens its destination on the main screen. */
public final class BottomNavClickListener implements View.OnClickListener {
    public final int index;
    public final LiveActivity activity;
    public final List destinations;

    public BottomNavClickListener(int index, LiveActivity activity, List destinations) {
        this.index = index;
        this.activity = activity;
        this.destinations = destinations;
    }

    @Override
    public final void onClick(View view) {
        // Entry 1 is live TV, this screen: the drawer closes and nothing else happens.
        if (index == 1) {
            activity.closeDrawer(true);
            return;
        }
        LiveActivity.openSection(activity, (String) destinations.get(index), false, 2);
    }
}
