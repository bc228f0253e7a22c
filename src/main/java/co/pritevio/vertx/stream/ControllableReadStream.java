/*
 * Provides a ReadStream whose items are pushed in by feed and closed by end, with all delivery
 * done on one Vert.x Context. feed, end, error and the handler setters schedule their work with
 * runOnContext. flushNextInContext hands queued items to the data handler one per context task,
 * and once the queue is empty after end it fires the end handler. pause and resume may be called
 * from any thread and coordinate through the paused lock and the resuming flag.
 */
package co.pritevio.vertx.stream;

import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.core.streams.ReadStream;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ReadStream that you have control over when data is fed into with the provided
 * feed and end methods.
 */
public class ControllableReadStream<T> implements ReadStream<T> {

    /**
     * The context all work of this stream is dispatched to. These functions are
     * written to be handled in the context of this vertx instance.
     */
    private final Context context;

    /**
     * Confined to the Vert.x context
     */
    private Handler<Throwable> exceptionHandler;
    /**
     * Like the other handler fields, it is read and written only inside context tasks.
     */
    private Handler<T> dataHandler;
    /**
     * Items fed but not yet delivered; they stay here while paused.
     */
    private final LinkedList<T> objectQueue;

    /**
     * Also serves as the monitor guarding paused, resuming and the queue flush.
     */
    private final AtomicBoolean paused;
    /**
     * Set by resume and cleared by pause, so a pause that lands between resume() and its context
     * task cancels that resume.
     */
    private final AtomicBoolean resuming;
    /**
     * True after end() while queued items are still draining; end is signalled only once the queue
     * is empty.
     */
    private boolean waitingForEnding;
    private boolean ended;
    private Handler<Void> endHandler;


    /**
     * Create new, empty ControllableReadStream. All of the handler(s) are
     * set to null and you are still required to set a data handler to receive
     * data from this stream.
     *
     * @param context Vertx.context
     */
    public ControllableReadStream(Context context) {
        this.context = context;
        this.objectQueue = new LinkedList<>();
        this.paused = new AtomicBoolean(false);
        this.resuming = new AtomicBoolean(false);
        waitingForEnding = false;
        ended = false;
    }


    /**
     * Register an exception handler for this ReadStream that will be called
     * with any exception thrown by this streams data producer.
     *
     * @param handler Handler to be called on exception, null to remove
     * @return self reference for chaining
     */
    @Override
    public ReadStream<T> exceptionHandler(Handler<Throwable> handler) {
        // The assignment runs later on the context, not before this call returns.
        context.runOnContext(x -> {
            exceptionHandler = handler;
        });
        return this;
    }


    /**
     * Register a data handler that will receive the object feed into this
     * ReadStream.
     *
     * @param handler Function to be called with object data, null to remove.
     * @return self reference for chaining
     */
    @Override
    public ReadStream<T> handler(Handler<T> handler) {
        context.runOnContext(x -> {
            this.dataHandler = handler;
        });

        return this;
    }

    /**
     * Register a handler that is called when the stream has ended. Once the
     * stream has ended, further events are ignored.
     *
     * @param endHandler Function to be called upon stream completion, null to
     *                   remove
     * @return self reference for chaining
     */
    @Override
    public ReadStream<T> endHandler(Handler<Void> endHandler) {
        context.runOnContext(x -> {
            this.endHandler = endHandler;
        });


        return this;
    }

    /**
     * Stops delivering queued objects to the data handler until resume() is called.
     */
    @Override
    public ReadStream<T> pause() {

        // Takes effect at once on the caller's thread; clearing resuming voids any resume task
        // still waiting to run.
        synchronized (paused) {
            resuming.set(false);
            paused.set(true);
        }

        return this;
    }


    /**
     * Resumes delivering queued objects to the data handler on the context.
     */
    @Override
    public ReadStream<T> resume() {
        synchronized (paused) {
            // Resuming a stream that is not paused does nothing and schedules no flush.
            if (!paused.get()) return this;

            resuming.set(true);
        }

        // Example: pause(), resume(), pause() before this task runs leaves resuming false, so
        // paused stays true and the flush below returns at once.
        context.runOnContext(r -> {

            synchronized (paused) {
                if (resuming.get()) {
                    paused.set(false);
                }
                resuming.set(false);
            }

            flushNextInContext();

        });

        return this;
    }


    /**
     * Put an error into this ReadStream. This error will be passed directly to
     * the function supplied by <tt>exceptionHandler()</tt>.
     *
     * @param throwable Throwable object to pass as an exception
     * @return self reference for chaining
     */
    public ControllableReadStream<T> error(Throwable throwable) {
        context.runOnContext(r -> {
            // Errors raised after end() are dropped, including while queued items are still
            // draining.
            if (waitingForEnding || ended) {
                return;
            }
            if (this.exceptionHandler != null) {
                this.exceptionHandler.handle(throwable);
            }
        });
        return this;
    }


    /**
     * Delivers at most one item per call and schedules itself for the next, so other context tasks
     * such as pause or new feeds can run between items. The data handler runs while holding the
     * paused lock, which is reentrant, so it may call pause itself.
     */
    protected void flushNextInContext() {

        synchronized (paused) {
            if (paused.get()) return;

            if (this.objectQueue.peekFirst() != null) {
                T obj = this.objectQueue.removeFirst();

                // With no data handler set, the item is removed and lost.
                if (this.dataHandler != null) {
                    this.dataHandler.handle(obj);
                }


                this.context.runOnContext(r -> {
                    flushNextInContext();
                });
            } else if (waitingForEnding) {
                // Cleared before firing so the end path runs only once.
                waitingForEnding = false;
                doEndInContext();
            }
        }

    }

    /**
     * Feed an object into this ReadStream. If the stream has been ended or
     * is ending, the object is ignored.
     *
     * @param obj Object of Type <T> to feed into this ReadStream
     * @return self reference for chaining
     */
    public ControllableReadStream<T> feed(T obj) {
        this.context.runOnContext(v -> {
            // Items fed after end() are silently ignored.
            if (waitingForEnding || ended) {
                return;
            }

            this.objectQueue.add(obj);

            flushNextInContext();
        });
        return this;
    }

    /**
     * Calling end indicates the end of data to be fed into this ReadStream.
     * Code using this ReadStream can expect no further events as this will be
     * the last.
     *
     * @return self reference for chaining
     */
    public ControllableReadStream<T> end() {
        this.context.runOnContext(r -> {
            if (waitingForEnding || ended) {
                return;
            }
            // The end handler is not fired here; flushNextInContext fires it after every queued
            // item is delivered and only while not paused.
            waitingForEnding = true;

            flushNextInContext();
        });

        return this;
    }


    /**
     * Marks the stream as ended and calls the endHandler if one is registered.
     * Does nothing if the stream has already ended.
     */
    protected void doEndInContext() {
        // Guards against a second end notification.
        if (ended) return;
        ended = true;
        if (endHandler != null) {
            endHandler.handle(null);
        }
    }
}
