/*
 * Runs a search submit from a text field's editor action. With selector 0, the keyboard's search
 * or done action, or an Enter key-down, runs submit and consumes the event. Any other action or
 * selector returns false, so the field keeps its default handling.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/** Editor actions of search fields; {@code selector} picks which handling runs. */
public final class SearchActionListener implements TextView.OnEditorActionListener {
    public final int selector;
    public final Runnable submit;

    public SearchActionListener(int i, Runnable submit) {
        this.selector = i;
        this.submit = submit;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (this.selector) {
            case 0:
                // The keyboard's search action, or Enter, submits.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Only the key-down of Enter counts, so one press submits once rather than on
                    // both down and up.
                    submit.run();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
