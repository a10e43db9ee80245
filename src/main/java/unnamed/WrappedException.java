/*
 * RuntimeException that carries an int callbackName beside its cause. The cause is passed to super
 * and also kept in a field, which getCause returns.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class WrappedException extends RuntimeException {
    public final int callbackName;
    public final Throwable cause;

    public WrappedException(int callbackName, Throwable cause) {
        super(cause);
        Intrinsics.checkNotNullParameter(callbackName, "callbackName");
        this.callbackName = callbackName;
        this.cause = cause;
    }

    @Override
    public final Throwable getCause() {
        return this.cause;
    }
}
