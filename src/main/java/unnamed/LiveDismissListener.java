/*
 * Dismiss callback that sets a LiveActivity's pending_tune_id to an empty string unless a shared
 * accepted flag is set.
 */
package unnamed;

import android.content.DialogInterface;

import com.brivetor.player.ui.LiveActivity;

import kotlin.jvm.internal.Ref;

public final class LiveDismissListener implements DialogInterface.OnDismissListener {
    public final Ref.BooleanRef accepted;
    public final LiveActivity activity;

    public LiveDismissListener(Ref.BooleanRef accepted, LiveActivity activity) {
        this.accepted = accepted;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        Ref.BooleanRef accepted = this.accepted;
        LiveActivity activity = this.activity;
        // The flag is read when the dismiss happens, so setting it at any point before dismissal
        // keeps the pending id.
        if (accepted.element) {
            return;
        }
        activity.pending_tune_id = "";
    }
}
