/*
 * Wraps a ReadStream so that a consumer can stop it early with cancel, while data, pause and
 * resume pass straight through. The constructor registers fixed end and exception handlers on the
 * wrapped stream. They forward to whatever handlers are set on this wrapper when the event occurs,
 * and they record the real end so that a later cancel has no effect.
 */
package co.pritevio.vertx.stream;

import io.vertx.core.Handler;
import io.vertx.core.streams.ReadStream;

public class CancellableReadStream<T> implements ReadStream<T> {

    private final ReadStream<T> stream;
    private Handler<Void> endHandler;
    private Handler<Throwable> exceptionHandler;
    private boolean ended;

    public CancellableReadStream(ReadStream<T> stream) {
        this.stream = stream;
        this.ended = false;
        this.stream.exceptionHandler(throwable -> {
            if (this.exceptionHandler != null) {
                this.exceptionHandler.handle(throwable);
            }
        });
        this.stream.endHandler(r -> {
            this.ended = true;
            if (this.endHandler != null) {
                this.endHandler.handle(r);
            }
        });
    }

    @Override
    public ReadStream<T> exceptionHandler(Handler<Throwable> handler) {
        this.exceptionHandler = handler;
        return this;
    }

    /**
     * Ignored after the real end. With an exception handler set, the cause goes there and the
     * wrapped stream keeps running; otherwise the stream is paused and the end handler, if any,
     * fires once with null, and the cause is not passed on.
     */
    public void cancel(Throwable t) {
        if (this.ended) {
            return;
        }
        if (this.exceptionHandler != null) {
            this.exceptionHandler.handle(t);
        } else {
            this.stream.pause();
            this.ended = true;
            if (this.endHandler != null) {
                this.endHandler.handle(null);
            }
        }
    }

    @Override
    public ReadStream<T> handler(Handler<T> handler) {
        this.stream.handler(handler);
        return this;
    }

    @Override
    public ReadStream<T> pause() {
        this.stream.pause();
        return this;
    }

    @Override
    public ReadStream<T> resume() {
        this.stream.resume();
        return this;
    }

    @Override
    public ReadStream<T> endHandler(Handler<Void> handler) {
        this.endHandler = handler;
        return this;
    }
}
