package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.Job;

/**
 * Stands in for kotlinx.coroutines' private ThreadState of runInterruptible. State 0 is working,
 * 1 finished, 2 interrupting and 3 interrupted: a cancelled job interrupts the thread that made
 * this state while the block still runs, and cleanup clears that interrupt again.
 */
final class ThreadState implements Function1<Throwable, Unit> {
    static final AtomicIntegerFieldUpdater<ThreadState> stateUpdater = AtomicIntegerFieldUpdater.newUpdater(ThreadState.class, "state");
    volatile int state;
    final Job job;
    final Thread thread = Thread.currentThread();
    DisposableHandle handle;

    ThreadState(Job job) {
        this.job = job;
    }

    static void throwUnexpected(int state) {
        throw new IllegalStateException("Illegal state " + state);
    }

    @Override
    public Unit invoke(Throwable cause) {
        while (true) {
            int i = stateUpdater.get(this);
            if (i != 0) {
                if (i != 1 && i != 2 && i != 3) throwUnexpected(i);
                return Unit.INSTANCE;
            }
            if (stateUpdater.compareAndSet(this, 0, 2)) {
                thread.interrupt();
                stateUpdater.set(this, 3);
                return Unit.INSTANCE;
            }
        }
    }

    void cleanup() {
        while (true) {
            int i = stateUpdater.get(this);
            if (i == 0) {
                if (stateUpdater.compareAndSet(this, 0, 1)) {
                    if (handle != null) handle.dispose();
                    return;
                }
            } else if (i == 3) {
                // The interrupt was for this block: it must not reach the thread's next task.
                Thread.interrupted();
                return;
            } else if (i != 2) {
                throwUnexpected(i);
            }
            // 2: the interrupt is under way; wait for it to finish.
        }
    }
}
