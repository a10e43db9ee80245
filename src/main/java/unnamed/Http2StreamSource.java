package unnamed;

import java.io.IOException;

public final class Http2StreamSource implements xF {
    public final long streamId;
    public final q6 sendBuffer;
    public final q6 readBuffer;
    public final Dm connection;
    public boolean closed;
    public boolean canRead;

    public Http2StreamSource(Dm connection, long streamId, boolean canRead) {
        this.connection = connection;
        this.streamId = streamId;
        this.canRead = canRead;
        this.sendBuffer = new q6();
        this.readBuffer = new q6();
    }

    @Override
    public final DI b() {
        return connection.k;
    }

    @Override
    public final void close() {
        long bytesToAcknowledge;
        Dm dm = this.connection;
        // Marks the stream closed and drops buffered bytes under the connection lock, then wakes
        // threads waiting on it so they see closed.
        synchronized (dm) {
            this.closed = true;
            q6 buffer = this.readBuffer;
            bytesToAcknowledge = buffer.d;
            buffer.c();
            dm.notifyAll();
        }
        // The discarded byte count goes to connection.b.y outside the lock, and nothing is sent
        // when the buffer was already empty.
        if (bytesToAcknowledge > 0) {
            byte[] empty = dK.a;
            this.connection.b.y(bytesToAcknowledge);
        }
        this.connection.a();
    }

    @Override
    public final long z(q6 sink, long byteCount) {
        try {
            wo.l("sink", sink);
            // A negative count is rejected; zero is allowed and reads nothing.
            if (byteCount < 0) {
                throw new IllegalArgumentException(tF.d(byteCount, "byteCount < 0: ").toString());
            }
            IOException errorException;
            boolean tryAgain;
            long bytesRead;
            do {
                Dm dm = this.connection;
                synchronized (dm) {
                    // Each h() is paired with l() in the finally block, including when this pass
                    // throws or waits.
                    dm.k.h();
                    try {
                        // A nonzero status becomes an error only while canRead is false; n is
                        // preferred, else an sG is built from the status.
                        if (dm.f() != 0 && !this.canRead) {
                            errorException = dm.n;
                            if (errorException == null) {
                                int status = dm.f();
                                tF.l(status);
                                errorException = new sG(status);
                            }
                        } else {
                            errorException = null;
                        }
                        // Checked on every pass, so a stream closed while a reader waits fails
                        // here even if data is buffered.
                        if (this.closed) {
                            throw new IOException("stream closed");
                        }
                        q6 buffer = this.readBuffer;
                        long available = buffer.d;
                        tryAgain = false;
                        if (available > 0) {
                            bytesRead = buffer.z(sink, Math.min(byteCount, available));
                            dm.c += bytesRead;
                            long bytesNotYetAcknowledged = dm.c - dm.d;
                            // Once unacknowledged bytes reach half of dm.b.t.a(), they are
                            // reported and d catches up to c; e.g. 65536 gives a threshold of
                            // 32768. Skipped while an error is pending.
                            if (errorException == null && bytesNotYetAcknowledged >= dm.b.t.a() / 2) {
                                dm.b.O(dm.a, bytesNotYetAcknowledged);
                                dm.d = dm.c;
                            }
                        } else {
                            // Waits only with no error and canRead false; with canRead true an
                            // empty buffer returns -1 at once.
                            if (!this.canRead && errorException == null) {
                                // Nothing buffered yet: wait for more data and try again.
                                dm.l();
                                tryAgain = true;
                            }
                            bytesRead = -1;
                        }
                    } finally {
                        dm.k.l();
                    }
                }
            } while (tryAgain);
            // Data already read is returned before any pending error; the error surfaces only on a
            // pass that read nothing.
            if (bytesRead != -1) {
                return bytesRead;
            }
            if (errorException != null) {
                throw errorException;
            }
            return -1;
        } catch (Throwable thrown) {
            // Rethrows unchanged, checked exceptions included.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions that the overridden method does not declare.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
