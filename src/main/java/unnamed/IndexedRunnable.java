package unnamed;

import kotlin.jvm.internal.Ref;

/** Posted runnables over a state object; {@code selector} picks which one runs. */
public final class IndexedRunnable implements Runnable {
    public final int selector;
    public final Object state;

    public IndexedRunnable(int i, Object state) {
        this.selector = i;
        this.state = state;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 19:
                // Posted from onCreate, so it runs after the first layout: from now on focus on
                // the search field is the user's and hands off to the search.
                ((Ref.BooleanRef) this.state).element = true;
                return;
            default:
                break;
        }
    }
}
