package co.pritevio.vertx;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Vertx;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Verticle for the launcher tests: each started instance hands its Vert.x to the test.
 */
public class RecordingVerticle extends AbstractVerticle {

  public static final BlockingQueue<Vertx> STARTED = new LinkedBlockingQueue<>();

  @Override
  public void start() {
    STARTED.add(vertx);
  }

  /** Records its Vert.x like the others, then fails to start. */
  public static class Failing extends RecordingVerticle {
    @Override
    public void start() {
      super.start();
      throw new IllegalStateException("failing on purpose");
    }
  }

  public static Vertx nextStarted() throws InterruptedException {
    Vertx vertx = STARTED.poll(60, TimeUnit.SECONDS);
    if (vertx == null) {
      throw new AssertionError("no verticle started");
    }
    return vertx;
  }

  public static void close(Vertx vertx) throws Exception {
    CompletableFuture<Void> closed = new CompletableFuture<>();
    vertx.close(ar -> closed.complete(null));
    closed.get(60, TimeUnit.SECONDS);
  }
}
