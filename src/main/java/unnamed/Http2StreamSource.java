package unnamed;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Http2Stream;
import okhttp3.internal.http2.StreamResetException;
import okio.Buffer;
import okio.Source;
import okio.Timeout;

public final class Http2StreamSource implements Source {
    public final long maxByteCount;
    public final Buffer receiveBuffer;
    public final Buffer readBuffer;
    public final Http2Stream stream;
    public boolean closed;
    public boolean finished;

    public Http2StreamSource(Http2Stream stream, long maxByteCount, boolean finished) {
        this.stream = stream;
        this.maxByteCount = maxByteCount;
        this.finished = finished;
        this.receiveBuffer = new Buffer();
        this.readBuffer = new Buffer();
    }

    @Override
    public final Timeout timeout() {
        return stream.getReadTimeout$okhttp();
    }

    @Override
    public final void close() throws IOException {
        long bytesToAcknowledge;
        // Marks the stream closed and drops buffered bytes under the stream's lock, then wakes
        // threads waiting on it so they see closed.
        synchronized (stream) {
            this.closed = true;
            Buffer buffer = this.readBuffer;
            bytesToAcknowledge = buffer.size();
            buffer.clear();
            stream.notifyAll();
        }
        // The discarded byte count goes to the connection's flow control outside the lock, and
        // nothing is sent when the buffer was already empty.
        if (bytesToAcknowledge > 0) {
            this.stream.getConnection().updateConnectionFlowControl$okhttp(bytesToAcknowledge);
        }
        this.stream.cancelStreamIfNecessary$okhttp();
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
                synchronized (stream) {
                    // Each enter() is paired with exitAndThrowIfTimedOut() in the finally block,
                    // including when this pass throws or waits.
                    stream.getReadTimeout$okhttp().enter();
                    try {
                        // An error code becomes an error only while finished is false; the
                        // stream's exception is preferred, else a StreamResetException is built
                        // from the code.
                        if (stream.getErrorCode$okhttp() != null && !this.finished) {
                            errorException = stream.getErrorException$okhttp();
                            if (errorException == null) {
                                ErrorCode status = stream.getErrorCode$okhttp();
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
                            stream.setReadBytesTotal$okhttp(stream.getReadBytesTotal() + bytesRead);
                            long bytesNotYetAcknowledged = stream.getReadBytesTotal() - stream.getReadBytesAcknowledged();
                            // Once unacknowledged bytes reach half of the initial window size,
                            // they are reported and the acknowledged count catches up to the
                            // total; e.g. 65536 gives a threshold of 32768. Skipped while an
                            // error is pending.
                            if (errorException == null && bytesNotYetAcknowledged >= stream.getConnection().getOkHttpSettings().getInitialWindowSize() / 2) {
                                stream.getConnection().writeWindowUpdateLater$okhttp(stream.getId(), bytesNotYetAcknowledged);
                                stream.setReadBytesAcknowledged$okhttp(stream.getReadBytesTotal());
                            }
                        } else {
                            // Waits only with no error and finished false; with finished true an
                            // empty buffer returns -1 at once.
                            if (!this.finished && errorException == null) {
                                // Nothing buffered yet: wait for more data and try again.
                                stream.waitForIo$okhttp();
                                tryAgain = true;
                            }
                            bytesRead = -1;
                        }
                    } finally {
                        stream.getReadTimeout$okhttp().exitAndThrowIfTimedOut();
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
