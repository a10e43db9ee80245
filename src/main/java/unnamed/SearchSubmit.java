package unnamed;

import android.widget.EditText;

import com.brivetor.player.ui.LiveActivity;

/** Search hand-offs; {@code selector} picks which one runs. */
public final class SearchSubmit implements Runnable {
    public final LiveActivity activity;
    public final EditText input;
    public final int selector;

    public SearchSubmit(LiveActivity activity, EditText input, int i) {
        this.activity = activity;
        this.input = input;
        this.selector = i;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 1:
                // The live search field opens the main screen's search with what was typed.
                activity.openMainDestination("search", input.getText().toString().trim(), true);
                return;
            default:
                break;
        }
    }
}
