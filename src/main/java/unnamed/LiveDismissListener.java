package unnamed;

import android.content.DialogInterface;

import com.brivetor.player.ui.LiveActivity;

import java.util.List;

public final class LiveDismissListener implements DialogInterface.OnDismissListener {
    public final wB accepted;
    public final LiveActivity activity;

    public LiveDismissListener(wB accepted, LiveActivity activity) {
        this.accepted = accepted;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        List list = LiveActivity.SPECIAL_CATEGORY_IDS;
        wB accepted = this.accepted;
        wo.l("$accepted", accepted);
        LiveActivity activity = this.activity;
        wo.l("this$0", activity);
        // An accepted dialog keeps the pending channel; any other dismissal, including cancel or
        // back, clears it to the empty string.
        if (accepted.c) {
            return;
        }
        activity.pendingChannelId = "";
    }
}
