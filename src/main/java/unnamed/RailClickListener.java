package unnamed;

import android.view.View;

import java.util.List;

/** Click listeners over a list of navigation actions; {@code selector} picks which one runs. */
public final class RailClickListener implements View.OnClickListener {
    public final List actions;
    public final int index;
    public final int selector;

    public RailClickListener(List actions, int index, int i) {
        this.actions = actions;
        this.index = index;
        this.selector = i;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                // A rail entry runs the action at its own position.
                ((NavAction) actions.get(index)).invoke();
                return;
            default:
                break;
        }
    }
}
