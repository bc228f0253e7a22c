/*
 * Copies a blocking java.io.InputStream into a Vert.x WriteStream while respecting the target's
 * back-pressure. Each pump round checks for a recorded output error, waits on the drain handler if
 * the write queue is full, and otherwise reads one chunk on a worker thread with executeBlocking.
 * It then writes the chunk on the calling context and starts the next round. The final handler
 * gets the total byte count at end of input, or a failure.
 */
package co.pritevio.vertx.stream;

import co.pritevio.vertx.util.VertxHelper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.streams.WriteStream;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pump java.io.InputStream to io.vertx WriteStream while respecting to WriteStream's writeQueueFull
 */
public class InputStreamPump {
    private static final Logger logger = LoggerFactory.getLogger(InputStreamPump.class);

    private final Vertx vertx;
    private final WriteStream<Buffer> output;
    /**
     * Each round reads at most 4096 bytes into a fresh buffer.
     */
    private final int MAX_BUFFER_SIZE = 1024 * 4;
    /**
     * Accumulates across all pump calls on this instance, and is reported on success.
     */
    private long totalPumpedSize = 0;
    /**
     * Set by the output's exception handler and checked at the start of every round.
     */
    private Throwable canceled = null;
    /**
     * The round waiting for the output to drain, if any.
     */
    private Handler<Void> awaitingDrain = null;

    public InputStreamPump(Vertx vertx, WriteStream<Buffer> output) {
        this.vertx = vertx;
        this.output = output;
        // Replaces any exception handler already registered on the output. A round waiting for a
        // drain that may not come is retried at once, so it reports the failure.
        this.output.exceptionHandler(t -> {
            this.canceled = t;
            Handler<Void> waiting = this.awaitingDrain;
            if (waiting != null) {
                this.output.drainHandler(null);
                waiting.handle(null);
            }
        });
    }


    private void close(InputStream input) {
        try {
            input.close();
        } catch (IOException e) {
            logger.warn("Fail to close input stream after pump to write stream", e);
        }
    }

    public void pump(final InputStream input, final Handler<AsyncResult<Long>> handler) {

        if (this.canceled != null) {
            // The failure is reported first, then the input is closed on a worker thread because
            // close may block.
            handler.handle(Future.failedFuture(this.canceled));
            this.vertx.executeBlocking(future -> {
                this.close(input);
            }, false, res -> {
            });
            return;
        }

        if (this.output.writeQueueFull()) {
            // Sets a new drain handler each time; the whole round is retried once the queue
            // drains.
            this.awaitingDrain = r -> {
                this.awaitingDrain = null;
                this.pump(input, handler);
            };
            output.drainHandler(this.awaitingDrain);
            return;
        }

        vertx.<Buffer>executeBlocking(future -> {
            try {
                ByteBuf buf = Unpooled.buffer(this.MAX_BUFFER_SIZE);

                //size is the number of bytes to save in the buf from the input stream. It does not change the capacity of the buf.
                int hasRead = buf.setBytes(0, input, MAX_BUFFER_SIZE);
                if (hasRead < 0) {
                    future.complete(null);
                    this.close(input);

                } else {
                    // Reader index 0 and writer index hasRead make the Buffer expose only the
                    // bytes actually read.
                    buf.setIndex(0, hasRead);
                    future.complete(Buffer.buffer(buf));

                }
            } catch (IOException e) {
                future.fail(e);
                this.close(input);
            }
        }, false, VertxHelper.ifSucceeded(buf -> {
            if (buf == null) {    //input stream reaches its end
                handler.handle(Future.succeededFuture(this.totalPumpedSize));
            } else {
                this.totalPumpedSize += buf.getByteBuf().readableBytes();
                // Example: a 10000-byte input whose reads fill each chunk writes 4096, 4096 and
                // 1808 bytes, then the -1 read reports 10000. The next round starts from the
                // callback, so the stack does not grow with input size.
                this.output.write(buf);
                //Continue pumping the rest of the input stream to the WriteStream.
                this.pump(input, handler);                          // recursive  call
            }
        }, handler));
    }
}
