/*
 * Exercises the stream helpers on the class-wide Vert.x: CancellableReadStream,
 * ExpectedSizeReadStream, InputStreamPump, ReadBufferInputStream, TeeReadStreamBuilder and
 * Base64WriteStreamBuffer, with ControllableReadStream as the source fed by the test. Sources are
 * fed from the test thread and deliver on a Vert.x context, so events go into thread-safe lists
 * and are awaited through CompletableFutures. settle flushes a context's queue before a check that
 * something has not happened. SinkStream is a write stream whose fullness the test sets by hand to
 * drive back-pressure.
 */
package co.pritevio.vertx.stream;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import co.pritevio.vertx.VertxTestBase;

import io.vertx.core.AsyncResult;
import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.streams.ReadStream;
import io.vertx.core.streams.WriteStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StreamsTest extends VertxTestBase {

  /**
   * The 10-second bound makes a missing callback fail the test with a TimeoutException instead of
   * hanging it.
   */
  private static <T> T await(CompletableFuture<T> future) throws Exception {
    return future.get(10, TimeUnit.SECONDS);
  }

  /** Runs after every task already queued on the context. */
  private static void settle(Context context) throws Exception {
    CompletableFuture<Void> done = new CompletableFuture<>();
    // Needed before negative checks, which only mean something once the deliveries already queued
    // have run.
    context.runOnContext(done::complete);
    await(done);
  }

  /** Records each item, each error and the end of a stream. */
  private static <T> CompletableFuture<List<Object>> record(ReadStream<T> stream) {
    // A CopyOnWriteArrayList, because handlers add on a Vert.x thread while the test thread reads;
    // items, errors and the "end" marker share one list so their relative order can be asserted.
    List<Object> events = new CopyOnWriteArrayList<>();
    CompletableFuture<List<Object>> ended = new CompletableFuture<>();
    stream.handler(events::add);
    stream.exceptionHandler(events::add);
    stream.endHandler(v -> {
      events.add("end");
      // The future completes with the live list itself, so any event added after the end still
      // shows up in what the test holds.
      ended.complete(events);
    });
    return ended;
  }

  /** A WriteStream that keeps all written; its queue reads as full while full is set. */
  static class SinkStream implements WriteStream<Buffer> {
    /**
     * write is synchronized so appends made from another thread land whole.
     */
    final Buffer written = Buffer.buffer();
    /**
     * Volatile because the test thread flips it while the pump checks it on another thread.
     */
    volatile boolean full;
    /**
     * Kept so the test can call the pump's handlers directly to simulate a drain or a write
     * failure.
     */
    volatile Handler<Void> drainHandler;
    volatile Handler<Throwable> exceptionHandler;

    @Override
    public synchronized SinkStream write(Buffer data) {
      written.appendBuffer(data);
      return this;
    }

    /**
     * end, setWriteQueueMaxSize and the size given to it have no effect; only the full flag
     * decides writeQueueFull.
     */
    @Override
    public void end() {
    }

    @Override
    public SinkStream setWriteQueueMaxSize(int maxSize) {
      return this;
    }

    @Override
    public boolean writeQueueFull() {
      return full;
    }

    @Override
    public SinkStream drainHandler(Handler<Void> handler) {
      drainHandler = handler;
      return this;
    }

    @Override
    public SinkStream exceptionHandler(Handler<Throwable> handler) {
      exceptionHandler = handler;
      return this;
    }
  }

  @Test
  public void base64EncodesAllWrittenAndPadsOnClose() {
    SinkStream sink = new SinkStream();
    // end is overridden to call close, which the test expects to flush the held bytes with
    // padding.
    Base64WriteStreamBuffer base64 = new Base64WriteStreamBuffer(sink) {
      @Override
      public void end() {
        close();
      }
    };
    // The two writes of 6 and 5 bytes check that bytes left over from one write are encoded
    // together with the next: 11 bytes give three full 3-byte groups plus 2 bytes, so 16
    // characters ending in one "=", then CRLF.
    base64.write(Buffer.buffer("hello ")).write(Buffer.buffer("world"));
    base64.end();
    assertEquals("aGVsbG8gd29ybGQ=\r\n", sink.written.toString());
  }

  @Test
  public void cancelEndsTheStreamEarly() throws Exception {
    ControllableReadStream<String> source = new ControllableReadStream<>(vertx.getOrCreateContext());
    CancellableReadStream<String> stream = new CancellableReadStream<>(source);
    List<String> items = new CopyOnWriteArrayList<>();
    CompletableFuture<Void> ended = new CompletableFuture<>();
    stream.handler(item -> {
      items.add(item);
      // Cancelling from inside the first item's handler must keep "b" from arriving, while the end
      // handler still fires.
      stream.cancel(new Exception("enough"));
    });
    stream.endHandler(ended::complete);
    source.feed("a").feed("b").end();
    await(ended);
    assertEquals(asList("a"), items);
    // with no handler registered on the wrapper, cancel only pauses the source
    new CancellableReadStream<>(new ControllableReadStream<>(vertx.getOrCreateContext())).cancel(new Exception());
  }

  @Test
  public void cancelGoesToTheExceptionHandlerAndIsIgnoredAfterTheEnd() throws Exception {
    Context context = vertx.getOrCreateContext();
    ControllableReadStream<String> source = new ControllableReadStream<>(context);
    CancellableReadStream<String> stream = new CancellableReadStream<>(source);
    CompletableFuture<List<Object>> ended = record(stream);
    Exception cause = new Exception("stop");
    source.feed("a");
    // The cancel is queued on the context; the expected events show its cause reaching the
    // exception handler between "a" and "b", with "b" and the end still delivered afterwards.
    context.runOnContext(v -> stream.cancel(cause));
    source.feed("b").end();
    List<Object> events = await(ended);
    // settle makes sure this late cancel has run; since events is the live list, the exact
    // comparison shows the cancel after the end added nothing.
    context.runOnContext(v -> stream.cancel(new Exception("too late")));
    settle(context);
    assertEquals(asList("a", cause, "b", "end"), events);
  }

  @Test
  public void controllableStreamDeliversFedItemsThenEnds() throws Exception {
    ControllableReadStream<Integer> stream = new ControllableReadStream<>(vertx.getOrCreateContext());
    CompletableFuture<List<Object>> ended = record(stream);
    // feed and end return the stream, so calls chain; items arrive in feeding order before the
    // end.
    stream.feed(1).feed(2).feed(3).end();
    assertEquals(asList(1, 2, 3, "end"), await(ended));
  }

  @Test
  public void pausedControllableStreamHoldsItemsUntilResumeAndDropsLateEvents() throws Exception {
    Context context = vertx.getOrCreateContext();
    ControllableReadStream<Integer> stream = new ControllableReadStream<>(context);
    CompletableFuture<List<Object>> ended = record(stream);
    stream.pause();
    // Fed while paused: 1, 2 and the end are held, while the error and 3, coming after the end,
    // are expected to be dropped.
    stream.feed(1).feed(2).end().error(new Exception("after end")).feed(3);
    settle(context);
    // After settle every queued delivery has had its chance, so an incomplete future shows the
    // pause held everything back.
    assertFalse(ended.isDone());
    stream.resume();
    assertEquals(asList(1, 2, "end"), await(ended));
  }

  /** Feeds the chunks through an ExpectedSizeReadStream; records data, size reports and the end. */
  private static List<Object> expectSize(long expected, String... chunks) throws Exception {
    ControllableReadStream<Buffer> source = new ControllableReadStream<>(vertx.getOrCreateContext());
    ExpectedSizeReadStream stream = new ExpectedSizeReadStream(source, expected);
    List<Object> events = new CopyOnWriteArrayList<>();
    CompletableFuture<List<Object>> ended = new CompletableFuture<>();
    // The handler receives the total as a Long, so reports show in the list as values such as 6L.
    stream.unexpectedSizeHandler(events::add);
    stream.handler(buffer -> events.add(buffer.toString()));
    stream.endHandler(v -> {
      events.add("end");
      ended.complete(events);
    });
    for (String chunk : chunks) {
      source.feed(Buffer.buffer(chunk));
    }
    source.end();
    return await(ended);
  }

  @Test
  public void expectedSizeStreamPassesAnExactTotal() throws Exception {
    // 4 + 6 = 10 matches the expected size, so no size report appears.
    assertEquals(asList("abcd", "efghij", "end"), expectSize(10, "abcd", "efghij"));
  }

  @Test
  public void expectedSizeStreamReportsShortAndLongTotals() throws Exception {
    // A 6-byte total falls short of 10 and is reported after the data and before the end.
    assertEquals(asList("abcdef", 6L, "end"), expectSize(10, "abcdef"));
    // The total passes 10 at the second chunk (6 + 6 = 12): that total is reported, and neither
    // that chunk nor the later "mn" reaches the data handler.
    assertEquals(asList("abcdef", 12L, "end"), expectSize(10, "abcdef", "ghijkl", "mn"));
  }

  @Test
  public void pumpCopiesTheWholeInputAndReportsItsSize() throws Exception {
    byte[] data = new byte[10000];
    // A fixed seed keeps the 10000 bytes the same on every run.
    new Random(1).nextBytes(data);
    SinkStream sink = new SinkStream();
    CompletableFuture<AsyncResult<Long>> done = new CompletableFuture<>();
    new InputStreamPump(vertx, sink).pump(new ByteArrayInputStream(data), done::complete);
    // The completion handler receives the count of bytes copied.
    assertEquals(Long.valueOf(10000), await(done).result());
    assertArrayEquals(data, sink.written.getBytes());
  }

  @Test
  public void pumpWaitsForDrainAndReportsFailures() throws Exception {
    SinkStream sink = new SinkStream();
    // A full sink makes the pump wait for its drain handler before finishing.
    sink.full = true;
    InputStreamPump pump = new InputStreamPump(vertx, sink);
    CompletableFuture<AsyncResult<Long>> done = new CompletableFuture<>();
    pump.pump(new ByteArrayInputStream(new byte[3]), done::complete);
    assertFalse(done.isDone());
    sink.full = false;
    // Clearing the flag before calling the drain handler lets the pump finish the 3 bytes it held.
    sink.drainHandler.handle(null);
    assertEquals(Long.valueOf(3), await(done).result());

    Exception broken = new Exception("output broken");
    // Once the sink has reported an error, the same pump is expected to refuse later pumps with
    // that very error as the cause.
    sink.exceptionHandler.handle(broken);
    CompletableFuture<AsyncResult<Long>> refused = new CompletableFuture<>();
    pump.pump(new ByteArrayInputStream(new byte[3]), refused::complete);
    assertSame(broken, await(refused).cause());

    SinkStream fullSink = new SinkStream();
    fullSink.full = true;
    CompletableFuture<Void> inputClosed = new CompletableFuture<>();
    InputStream waiting = new ByteArrayInputStream(new byte[3]) {
      @Override
      public void close() {
        inputClosed.complete(null);
      }
    };
    CompletableFuture<AsyncResult<Long>> stopped = new CompletableFuture<>();
    new InputStreamPump(vertx, fullSink).pump(waiting, stopped::complete);
    // Failing the sink while the pump waits for a drain must both fail the pump with that cause
    // and close the input, which the overridden close records.
    fullSink.exceptionHandler.handle(broken);
    assertSame(broken, await(stopped).cause());
    await(inputClosed);

    InputStream failing = new InputStream() {
      @Override
      public int read() throws IOException {
        // Every read throws, so the pump fails on its first read with this message.
        throw new IOException("disk gone");
      }
    };
    CompletableFuture<AsyncResult<Long>> failed = new CompletableFuture<>();
    new InputStreamPump(vertx, new SinkStream()).pump(failing, failed::complete);
    assertEquals("disk gone", await(failed).cause().getMessage());
  }

  private static byte[] readAll(InputStream input) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] chunk = new byte[64 * 1024];
    // Reads until -1 in 64 KiB chunks; on a ReadBufferInputStream each read blocks until data or
    // the end arrives.
    for (int n = input.read(chunk); n >= 0; n = input.read(chunk)) {
      out.write(chunk, 0, n);
    }
    return out.toByteArray();
  }

  @Test
  public void inputStreamReadsAllThatTheSourceSends() throws Exception {
    ControllableReadStream<Buffer> source = new ControllableReadStream<>(vertx.getOrCreateContext());
    ReadBufferInputStream input = new ReadBufferInputStream(source);
    source.feed(Buffer.buffer("hello ")).feed(Buffer.buffer("world")).end();
    assertEquals("hello world", new String(readAll(input), "UTF-8"));

    // a source that delivers at once, while the input stream registers its handlers
    ReadStream<Buffer> eager = new ControllableReadStream<Buffer>(vertx.getOrCreateContext()) {
      @Override
      public ReadStream<Buffer> handler(Handler<Buffer> handler) {
        handler.handle(Buffer.buffer("early"));
        return this;
      }

      @Override
      public ReadStream<Buffer> endHandler(Handler<Void> handler) {
        handler.handle(null);
        return this;
      }
    };
    assertEquals("early", new String(readAll(new ReadBufferInputStream(eager)), "UTF-8"));
  }

  @Test
  public void inputStreamPausesTheSourceAtFourMebibytesUntilRead() throws Exception {
    Context context = vertx.getOrCreateContext();
    ControllableReadStream<Buffer> source = new ControllableReadStream<>(context);
    ReadBufferInputStream input = new ReadBufferInputStream(source);
    int mebibyte = 1024 * 1024;
    for (int i = 0; i < 5; i++) {
      source.feed(Buffer.buffer(new byte[mebibyte]));
    }
    source.end();
    settle(context);
    // After settle exactly 4 MiB are held, so the source was paused at 4 MiB and the fifth
    // mebibyte waits in it; reading makes room, and all 5 MiB then come through.
    assertEquals(4 * mebibyte, input.available());
    assertEquals(5 * mebibyte, readAll(input).length);
  }

  @Test
  public void inputStreamReadThrowsAfterCancel() throws Exception {
    ControllableReadStream<Buffer> source = new ControllableReadStream<>(vertx.getOrCreateContext());
    ReadBufferInputStream input = new ReadBufferInputStream(source);
    Exception cause = new Exception("upload aborted");
    // Cancelled before any data; the next read throws an IOException carrying the cancel reason as
    // its cause.
    input.cancel(cause);
    IOException e = assertThrows(IOException.class, input::read);
    assertSame(cause, e.getCause());
  }

  @Test
  public void everyTeeGetsItsOwnCopyOfEachItem() throws Exception {
    ControllableReadStream<Buffer> source = new ControllableReadStream<>(vertx.getOrCreateContext());
    TeeReadStreamBuilder<Buffer> builder = new TeeReadStreamBuilder<>(source);
    // Each tee gets its own context, and both are created before the source is fed.
    CompletableFuture<List<Object>> first = record(builder.createTee(vertx.getOrCreateContext()));
    CompletableFuture<List<Object>> second = record(builder.createTee(vertx.getOrCreateContext()));
    source.feed(Buffer.buffer("a")).feed(Buffer.buffer("b")).end();
    List<Object> one = await(first);
    List<Object> two = await(second);
    assertEquals(asList(Buffer.buffer("a"), Buffer.buffer("b"), "end"), one);
    assertEquals(one, two);
    // Equal but distinct buffers show each tee receives its own copy of every item.
    assertNotSame(one.get(0), two.get(0));
  }
}
