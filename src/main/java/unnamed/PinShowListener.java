package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.brivetor.player.ui.LiveActivity;

import kotlin.jvm.internal.Ref;

/**
 * Takes over the PIN dialog's "Desbloquear" button once the dialog shows, so a wrong PIN keeps it
 * open: the right PIN (CategoryLocks) marks the dialog accepted, closes it and runs the unlock; an
 * empty or wrong one shows an error on the field.
 */
public final class PinShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final Runnable unlock;
    public final Ref.BooleanRef accepted;
    public final EditText input;
    public final LiveActivity activity;

    public PinShowListener(AlertDialog dialog, Runnable unlock, Ref.BooleanRef accepted, EditText input, LiveActivity activity) {
        this.dialog = dialog;
        this.unlock = unlock;
        this.accepted = accepted;
        this.input = input;
        this.activity = activity;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            String pin = input.getText().toString();
            if (pin.isEmpty()) {
                input.setError("Introduza o PIN");
                return;
            }
            if (!activity.categoryLocks.checkPin(pin)) {
                input.setError("PIN incorreto");
                input.setText("");
                return;
            }
            // Accepted before the dismiss, so LiveDismissListener keeps a pending numeric tune.
            accepted.element = true;
            dialog.dismiss();
            unlock.run();
        });
    }
}
