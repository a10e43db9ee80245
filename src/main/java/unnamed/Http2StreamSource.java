package unnamed;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.internal.Util;
import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Http2Stream;
import okhttp3.internal.http2.StreamResetException;
import okio.Buffer;
import okio.Source;
import okio.Timeout;

public final class Http2StreamSource implements Source {
    public final long streamId;
    public final Buffer sendBuffer;
    public final Buffer readBuffer;
    public final Http2Stream connection;
    public boolean closed;
    public boolean canRead;

    public Http2StreamSource(Http2Stream connection, long streamId, boolean canRead) {
        this.connection = connection;
        this.streamId = streamId;
        this.canRead = canRead;
        this.sendBuffer = new Buffer();
        this.readBuffer = new Buffer();
    }

    @Override
    public final Timeout timeout() {
        return connection.getReadTimeout$okhttp();
    }

    @Override
    public final void close() throws IOException {
        long bytesToAcknowledge;
        Http2Stream dm = this.connection;
        // Marks the stream closed and drops buffered bytes under the connection lock, then wakes
        // threads waiting on it so they see closed.
        synchronized (dm) {
            this.closed = true;
            Buffer buffer = this.readBuffer;
            bytesToAcknowledge = buffer.size();
            buffer.clear();
            dm.notifyAll();
        }
        // The discarded byte count goes to connection.b.y outside the lock, and nothing is sent
        // when the buffer was already empty.
        if (bytesToAcknowledge > 0) {
            byte[] empty = Util.EMPTY_BYTE_ARRAY;
            this.connection.getConnection().updateConnectionFlowControl$okhttp(bytesToAcknowledge);
        }
        this.connection.cancelStreamIfNecessary$okhttp();
    }

    @Override
    public final long read(Buffer sink, long byteCount) {
        try {
            Intrinsics.checkNotNullParameter(sink, "sink");
            // A negative count is rejected; zero is allowed and reads nothing.
            if (byteCount < 0) {
                throw new IllegalArgumentException(("byteCount < 0: " + byteCount).toString());
            }
            IOException errorException;
            boolean tryAgain;
            long bytesRead;
            do {
                Http2Stream dm = this.connection;
                synchronized (dm) {
                    // Each h() is paired with l() in the finally block, including when this pass
                    // throws or waits.
                    dm.getReadTimeout$okhttp().enter();
                    try {
                        // A nonzero status becomes an error only while canRead is false; n is
                        // preferred, else an sG is built from the status.
                        if (dm.getErrorCode$okhttp() != null && !this.canRead) {
                            errorException = dm.getErrorException$okhttp();
                            if (errorException == null) {
                                ErrorCode status = dm.getErrorCode$okhttp();
                                Intrinsics.checkNotNull(status);
                                errorException = new StreamResetException(status);
                            }
                        } else {
                            errorException = null;
                        }
                        // Checked on every pass, so a stream closed while a reader waits fails
                        // here even if data is buffered.
                        if (this.closed) {
                            throw new IOException("stream closed");
                        }
                        Buffer buffer = this.readBuffer;
                        long available = buffer.size();
                        tryAgain = false;
                        if (available > 0) {
                            bytesRead = buffer.read(sink, Math.min(byteCount, available));
                            dm.setReadBytesTotal$okhttp(dm.getReadBytesTotal() + bytesRead);
                            long bytesNotYetAcknowledged = dm.getReadBytesTotal() - dm.getReadBytesAcknowledged();
                            // Once unacknowledged bytes reach half of dm.b.t.a(), they are
                            // reported and d catches up to c; e.g. 65536 gives a threshold of
                            // 32768. Skipped while an error is pending.
                            if (errorException == null && bytesNotYetAcknowledged >= dm.getConnection().getOkHttpSettings().getInitialWindowSize() / 2) {
                                dm.getConnection().writeWindowUpdateLater$okhttp(dm.getId(), bytesNotYetAcknowledged);
                                dm.setReadBytesAcknowledged$okhttp(dm.getReadBytesTotal());
                            }
                        } else {
                            // Waits only with no error and canRead false; with canRead true an
                            // empty buffer returns -1 at once.
                            if (!this.canRead && errorException == null) {
                                // Nothing buffered yet: wait for more data and try again.
                                dm.waitForIo$okhttp();
                                tryAgain = true;
                            }
                            bytesRead = -1;
                        }
                    } finally {
                        dm.getReadTimeout$okhttp().exitAndThrowIfTimedOut();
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
