/*
 * Passes a Buffer stream through while counting its bytes against a declared size, and reports a
 * size mismatch to a separate handler. The constructor installs a data handler that keeps a
 * running total and delivers buffers only while the total stays within the limit. It also installs
 * an end handler that reports a short total before ending. Exceptions, pause and resume go
 * straight to the wrapped stream.
 */
package co.pritevio.vertx.stream;

import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.streams.ReadStream;

public class ExpectedSizeReadStream implements ReadStream<Buffer> {
    private final ReadStream<Buffer> stream;
    private final Long expectedSize;
    private Handler<Buffer> dataHandler;
    private Handler<Void> endHandler;
    private Handler<Long> unexpectedSizeHandler;
    /**
     * Running byte count of everything received, including the buffer that first crossed the
     * limit.
     */
    private Long total;

    public ExpectedSizeReadStream(ReadStream<Buffer> stream, Long expectedSize) {
        this.stream = stream;
        this.expectedSize = expectedSize;
        total = 0L;
        this.stream.handler(buffer -> {
            // Once over the limit, later buffers are dropped without being counted or reported
            // again.
            if (total > expectedSize) {
                return;
            }

            total += buffer.length();
            // Example with expectedSize 10: buffers of 6 and 6 deliver the first (total 6), then
            // the second brings the total to 12, so it is withheld and unexpectedSizeHandler gets
            // 12.
            if (total > expectedSize) {
                if (unexpectedSizeHandler != null) {
                    unexpectedSizeHandler.handle(total);

                }
            } else if (dataHandler != null) {
                dataHandler.handle(buffer);
            }
        });
        this.stream.endHandler(r -> {
            // Example with expectedSize 10: ending after 6 bytes reports 6, then fires the end
            // handler. An exact total of 10 reports nothing, and an overflow is not reported a
            // second time here.
            if (total < expectedSize) {
                if (unexpectedSizeHandler != null) {
                    unexpectedSizeHandler.handle(total);
                }
            }
            if (endHandler != null) {
                endHandler.handle(r);
            }
        });
    }

    @Override
    public ReadStream<Buffer> exceptionHandler(Handler<Throwable> handler) {
        this.stream.exceptionHandler(handler);
        return this;
    }

    @Override
    public ReadStream<Buffer> handler(Handler<Buffer> handler) {
        this.dataHandler = handler;
        return this;
    }

    @Override
    public ReadStream<Buffer> pause() {
        this.stream.pause();
        return this;
    }

    @Override
    public ReadStream<Buffer> resume() {
        this.stream.resume();
        return this;
    }

    @Override
    public ReadStream<Buffer> endHandler(Handler<Void> handler) {
        this.endHandler = handler;
        return this;
    }

    public ExpectedSizeReadStream unexpectedSizeHandler(Handler<Long> handler) {
        this.unexpectedSizeHandler = handler;
        return this;
    }
}
