/*
 * Runs a blocking Function0 inside a coroutine and ties the running thread to the coroutine's Job.
 * invokeSuspend registers a ThreadState as a completion handler on the job. It then waits in a
 * compare-and-set loop until the state is 0, 2 or 3, calls the block, and calls cleanup
 * afterwards. An InterruptedException from the block becomes a CancellationException with the
 * interruption as its cause, and every other throwable is rethrown unchanged.
 */
package unnamed;

import java.util.concurrent.CancellationException;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

public final class BlockingRunner extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Set by create to the CoroutineScope given to the block; invokeSuspend casts it, so an
     * instance must come from create before it runs.
     */
    public Object scope;
    public final Function0 $callable;

    public BlockingRunner(Function0 callable, Continuation continuation) {
        super(2, continuation);
        this.$callable = callable;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        // Each call builds a fresh instance through create and runs it at once with Unit as the
        // resume value.
        return ((BlockingRunner) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        BlockingRunner runner = new BlockingRunner((Function0) this.$callable, continuation);
        runner.scope = obj;
        return runner;
    }

    @Override
    public final Object invokeSuspend(Object res) {
        try {
            ResultKt.throwOnFailure(res);
            CoroutineContext coroutineContext = ((CoroutineScope) this.scope).getCoroutineContext();
            Function0 callable = this.$callable;
            try {
                // Never taken; lets the handler below catch an InterruptedException the block throws undeclared.
                if (false) {
                    throw (InterruptedException) null;
                }
                Job job = JobKt.getJob(coroutineContext);
                ThreadState threadState = new ThreadState(job);
                // The handler is registered to fire on cancelling as well as on completion, and to
                // run at once if the job has already finished; the returned handle is kept on the
                // state object.
                threadState.handle = job.invokeOnCompletion(true, true, threadState);
                // Wait until the state is settled before running the block.
                while (true) {
                    // State 0 is re-confirmed by a compare-and-set that leaves it at 0, states 2
                    // and 3 also end the wait, and any other value is passed to throwUnexpected.
                    int i = ThreadState.stateUpdater.get(threadState);
                    if (i == 0) {
                        if (ThreadState.stateUpdater.compareAndSet(threadState, i, 0)) {
                            break;
                        }
                    } else {
                        if (i == 2 || i == 3) {
                            break;
                        }
                        ThreadState.throwUnexpected(i);
                    }
                }
                try {
                    return callable.invoke();
                } finally {
                    // cleanup runs after the block both when it returns and when it throws.
                    threadState.cleanup();
                }
            } catch (InterruptedException e) {
                throw new CancellationException("Blocking call was interrupted due to parent cancellation").initCause(e);
            }
        } catch (Throwable th) {
            // rethrow throws the caught throwable itself, checked or not, without wrapping it; its
            // return type only lets the call be written after throw.
            throw rethrow(th);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
