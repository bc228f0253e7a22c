/*
 * Adapts an asynchronous Buffer ReadStream into a blocking InputStream, so a worker thread can
 * read what an event-loop producer emits. The stream's handler queues each ByteBuf and wakes
 * readers waiting on this object's monitor; read blocks on that monitor until data, end, close or
 * cancel. Back-pressure pauses the source once 4 MiB are queued and resumes it when reads bring
 * the total back below that. close and cancel empty the queue and make later reads throw.
 */
package co.pritevio.vertx.stream;

import io.netty.buffer.ByteBuf;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.streams.ReadStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadBufferInputStream extends InputStream {
    private static Logger logger = LoggerFactory.getLogger(ReadBufferInputStream.class);

    private final ReadStream<Buffer> readStream;
    /**
     * Updated only from the read stream's handler.
     */
    private Long totalReceivedSize;
    private final ConcurrentLinkedQueue<ByteBuf> buffers;
    /**
     * Bytes queued and not yet read; zero means readers must wait.
     */
    private final AtomicInteger currentBufferSize;
    private final AtomicBoolean completed;
    private final AtomicBoolean closed;
    /**
     * Also the lock that keeps pause and resume of the source from interleaving.
     */
    private final AtomicBoolean paused;
    private final AtomicReference<Throwable> canceled;
    private Long totalConsumedSize;
    /**
     * 4194304 bytes, the queued amount at which the source is paused.
     */
    final int MAX_BUFFER_SIZE = 1024 * 1024 * 4;

    protected void setupHandlers() {
        this.readStream.handler(buffer -> {

            // After close or cancel, the next arriving buffer detaches this handler and is
            // dropped.
            if (this.closed.get() || (this.canceled.get() != null)) {
                this.readStream.handler(null);
                return;
            }

            ByteBuf buf = buffer.getByteBuf();
            int bufSize = buf.readableBytes();
            this.totalReceivedSize += bufSize;
            this.buffers.add(buf);
            // The compare-and-set succeeds only when nothing was queued, so readers are woken just
            // on the empty-to-non-empty change. Example: a counter of 0 plus 1000 bytes becomes
            // 1000 and wakes readers; a counter of 1000 plus 500 fails the compare-and-set and
            // adds up to 1500.
            if (this.currentBufferSize.compareAndSet(0, bufSize)) {
                // buffer was empty before adding this buffer, wake up some awaiting thread
                synchronized (this) {
                    this.notifyAll();
                }
            } else if (this.currentBufferSize.addAndGet(bufSize) >= this.MAX_BUFFER_SIZE) {
                this.pauseReadStreamIfBufferIsFull();    //when no data is consumed by read(), the size grows bigger, and it will pause the read stream.
            }
        });
        this.readStream.endHandler(r -> {
            this.completed.set(true);
            // Readers wait only while the queue is empty, so the wake-up is needed only in that
            // case.
            if (this.isBufferEmpty()) {
                // buffer was empty and then the stream is completed, wake up all
                synchronized (this) {
                    this.notifyAll();
                }
            }
        });
        // Any source error cancels the stream, so blocked and later reads throw with it as the
        // cause.
        this.readStream.exceptionHandler(this::cancel);

    }

    private void pauseReadStreamIfBufferIsFull() {
        synchronized (this.paused) {
            if (this.isBufferFull() && !this.completed.get()) {
                // The compare-and-set ensures the source is paused once per full period, and never
                // after it has completed.
                if (this.paused.compareAndSet(false, true)) {
                    this.readStream.pause();
                }
            }
        }
    }

    private void resumeReadStreamIfBufferIsNotFull() {
        synchronized (this.paused) {
            if (!this.isBufferFull() && !this.completed.get()) {
                // Resumes only a source this class paused.
                if (this.paused.compareAndSet(true, false)) {
                    this.readStream.resume();
                }
            }
        }
    }

    public ReadBufferInputStream(ReadStream<Buffer> readStream) {
        this.readStream = readStream;
        this.buffers = new ConcurrentLinkedQueue<>();
        this.currentBufferSize = new AtomicInteger(0);
        this.completed = new AtomicBoolean(false);
        this.closed = new AtomicBoolean(false);
        this.canceled = new AtomicReference<>(null);
        this.paused = new AtomicBoolean(false);

        this.totalConsumedSize = 0L;
        this.totalReceivedSize = 0L;
        this.setupHandlers();
    }

    public boolean isBufferFull() {
        return this.currentBufferSize.get() >= this.MAX_BUFFER_SIZE;
    }

    public boolean isBufferEmpty() {
        return this.currentBufferSize.get() <= 0;
    }

    private void checkClosedOrCanceled() throws IOException {
        if (this.closed.get()) {
            throw new IOException("The stream has been closed");
        }
        Throwable cause = this.canceled.get();
        if (cause != null) {
            throw new IOException("The stream is unexpectedly stopped", cause);
        }
    }

    @Override
    public synchronized int read() throws IOException {
        byte[] b = new byte[1];
        // Retries because read(byte[], int, int) can return zero; the byte is returned unsigned,
        // in 0..255.
        for (int i = 0; i < 10; i++) {
            int r = this.read(b, 0, 1);
            if (r < 0) {
                return r;
            }
            if (r == 1) {
                return b[0] & 0xff;
            }
        }
        throw new IllegalStateException("Cannot read one byte because InputStream.read() keeps returning zero for 10 times.");
    }

    @Override
    public synchronized int read(@Nonnull byte[] b, int off, int len) throws IOException {
        this.checkClosedOrCanceled();
        // Returns -1 only when the queue is empty and the source has ended, so data queued before
        // the end is still read. Waits time out every 10 seconds to recheck; an interrupt stops the
        // wait with an InterruptedIOException and keeps the thread's interrupt flag.
        while (this.isBufferEmpty()) {
            if (this.completed.get()) {
                return -1;
            }

            this.checkClosedOrCanceled();   //this.close() may be called while waiting

            logger.debug("Stream is waiting. read={}, consumed={}, buffer size={}", this.getTotalReceivedSize(), this.getTotalConsumedSize(), this.currentBufferSize.get());

            try {
                this.wait(10000);   //wait and wake up is required by both the read and completion call but not necessarily at the same time. So, we use shared lock, ie, java 'synchronized' keyword.
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for data");
            }
        }

        //The buffer is not empty here.
        // Reads from the head buffer only, so one call returns no more than that buffer holds.
        // Example: queued buffers of 100 and 50 with len 120 return 100 and remove the first; len
        // 0 returns 0.
        ByteBuf buf = this.buffers.peek();
        int canRead = Math.min(len, buf.readableBytes());
        buf.readBytes(b, off, canRead);
        if (buf.readableBytes() == 0) {
            this.buffers.poll();
        }

        this.reclaimBufferSpace(canRead);
        this.totalConsumedSize += canRead;
        return canRead;
    }

    private boolean reclaimBufferSpace(int size) {
        long newSize = this.currentBufferSize.addAndGet(-size);
        // Resumes only when this read crosses the limit from at or above to below. Example:
        // 4194400 queued and 200 read leaves 4194200, so the source resumes.
        if (newSize + size >= this.MAX_BUFFER_SIZE && newSize < this.MAX_BUFFER_SIZE) {
            this.resumeReadStreamIfBufferIsNotFull(); //resume once the buffer size drops below its maximum.
            return true;
        }
        return false;
    }

    @Override
    public synchronized int available() throws IOException {
        // Counts bytes in every queued buffer, not only the head.
        return this.currentBufferSize.get();
    }

    @Override
    public synchronized void close() throws IOException {
        // Blocked readers wake, see closed, and throw; the source itself is not paused or ended
        // here.
        this.closed.set(true);
        this.buffers.clear();
        this.currentBufferSize.set(0);
        this.notifyAll();
    }


    public void cancel(Throwable cause) {
        // Set before the queue is cleared, so a woken reader sees the cause rather than an empty,
        // unfinished stream; the queue is cleared under the readers' lock, as in close.
        this.canceled.set(cause);
        synchronized (this) {
            this.buffers.clear();
            this.currentBufferSize.set(0);
            this.notifyAll();
        }
    }

    public Long getTotalConsumedSize() {
        // Updated inside the synchronized read, while the received total changes on the source's
        // thread.
        return totalConsumedSize;
    }

    public Long getTotalReceivedSize() {
        return totalReceivedSize;
    }
}
