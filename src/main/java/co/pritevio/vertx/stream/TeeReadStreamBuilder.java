/*
 * Splits one ReadStream into any number of independent ReadStreams that each receive every item.
 * Each tee is a ControllableReadStream on its own Context; the input's data, exception and end
 * events are fanned out to all tees through feed, error and end. Items are duplicated with a
 * copier so that tees do not share mutable Buffers, and pausing a tee only holds items in its
 * queue while the input keeps flowing.
 */
package co.pritevio.vertx.stream;

import io.vertx.core.Context;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.streams.ReadStream;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Make it possible to have more than one consumer to read data from one ReadStream<T>
 */
public class TeeReadStreamBuilder<T> {
    private static final Logger logger = LoggerFactory.getLogger(TeeReadStreamBuilder.class);
    private final ReadStream<T> inputStream;
    private final ConcurrentLinkedDeque<ControllableReadStream<T>> teeStreams;
    /**
     * Produces the per-tee copy of an item; the original goes to one tee only.
     */
    private Function<T, T> copier;

    public TeeReadStreamBuilder(ReadStream<T> inputStream) {
        this(inputStream, null);
    }

    public TeeReadStreamBuilder(ReadStream<T> inputStream, Function<T, T> copier) {
        this.inputStream = inputStream;
        this.teeStreams = new ConcurrentLinkedDeque<>();
        this.setCopier(copier);
        this.setupHandlers();
    }

    public void setCopier(Function<T, T> copier) {
        if (copier == null) {
            // The default copies Buffers and passes any other type through shared; the cast is
            // unchecked.
            this.copier = (x) -> {
                if (x instanceof Buffer) {
                    return (T) ((Buffer) x).copy();
                } else {
                    return x;
                }
            };
        } else {
            this.copier = copier;
        }
    }

    private void setupHandlers() {
        this.inputStream.handler((data) -> {
            // Iterates from the newest tee, giving copies to all but the last visited, so the
            // first-created tee receives the original. Example with three tees: the third and
            // second get copies, and the first gets the item itself.
            Iterator<ControllableReadStream<T>> itr = this.teeStreams.descendingIterator();
            while (itr.hasNext()) {
                ControllableReadStream<T> tee = itr.next();
                if (itr.hasNext()) {
                    tee.feed(this.copier.apply(data));
                } else {
                    tee.feed(data);
                }
            }
        });

        // Each tee drops the error if end() has already been called on it.
        this.inputStream.exceptionHandler(cause -> this.teeStreams.forEach(stream -> stream.error(cause)));

        this.inputStream.endHandler(r -> this.teeStreams.forEach(ControllableReadStream::end));

    }

    public ReadStream<T> createTee(Context context) {
        ControllableReadStream<T> tee = new ControllableReadStream<>(context);
        // A tee created after data has started misses earlier items; the concurrent deque lets the
        // input's handlers read it without locking while a tee is added from another thread.
        this.teeStreams.add(tee);
        return tee;
    }
}
