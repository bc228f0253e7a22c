/*
 * Tests the util helpers: AsyncLocalMap, which runs LocalMap operations with callback results;
 * ListenableFutureChain, which passes a Guava future's outcome to a handler on a Vert.x context;
 * and VertxHelper, whose adapters pass an AsyncResult into a SettableFuture or to success and
 * failure callbacks, including failing a web route. The AsyncLocalMap tests check results right
 * after the calls with no waiting, so they expect every handler to run before its call returns.
 */
package co.pritevio.vertx.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import co.pritevio.vertx.VertxTestBase;
import co.pritevio.vertx.util.ErrorCodeException.CommonCode;

import com.google.common.util.concurrent.SettableFuture;

import io.vertx.core.AsyncResult;
import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpServer;
import io.vertx.ext.web.Router;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UtilTest extends VertxTestBase {

  @Test
  public void asyncLocalMapActsOnTheLocalMap() {
    AsyncLocalMap<String, Object> map = new AsyncLocalMap<>(vertx.sharedData().getLocalMap("users"));
    List<Object> results = new ArrayList<>();
    Handler<AsyncResult<Object>> record = ar -> results.add(ar.result());
    // Trace: put gives "put"; get gives 1; putIfAbsent with 2 keeps and returns 1; replace with 3
    // returns the old 1; removeIfPresent with 9 gives false since the value is 3; remove returns
    // 3; size is then 0.
    map.put("ann", 1, ar -> results.add("put"));
    map.get("ann", record);
    map.putIfAbsent("ann", 2, record);
    map.replace("ann", 3, record);
    map.removeIfPresent("ann", 9, ar -> results.add(ar.result()));
    map.remove("ann", record);
    map.size(ar -> results.add(ar.result()));
    assertEquals(asList("put", 1, 1, 1, false, 3, 0), results);
  }

  @Test
  public void asyncLocalMapHandsFailuresToTheHandler() {
    AsyncLocalMap<String, Object> map = new AsyncLocalMap<>(vertx.sharedData().getLocalMap("things"));
    List<AsyncResult<Void>> results = new ArrayList<>();
    // a LocalMap takes only shareable values
    map.put("thing", new Object(), results::add);
    assertTrue(results.get(0).cause() instanceof IllegalArgumentException);
  }

  @Test
  public void listenableFutureResultReachesTheHandlerOnAVertxContext() throws Exception {
    SettableFuture<String> succeeding = SettableFuture.create();
    SettableFuture<String> failing = SettableFuture.create();
    CompletableFuture<String> success = new CompletableFuture<>();
    CompletableFuture<Throwable> failure = new CompletableFuture<>();
    // The handler records the value only when it runs on an event loop thread, so getting "done"
    // shows where it ran; the futures are set only after both chains are attached.
    ListenableFutureChain.afterFuture(succeeding).then(ar -> success.complete(
        Context.isOnEventLoopThread() ? ar.result() : "not on an event loop"), vertx);
    ListenableFutureChain.afterFuture(failing).then(ar -> failure.complete(ar.cause()), vertx);
    succeeding.set("done");
    Exception cause = new Exception("failed");
    failing.setException(cause);
    assertEquals("done", success.get(10, TimeUnit.SECONDS));
    // The exact exception instance set on the Guava future must reach the handler's cause.
    assertSame(cause, failure.get(10, TimeUnit.SECONDS));
  }

  @Test
  public void vertxResultCompletesTheSettableFuture() throws Exception {
    SettableFuture<Integer> succeeding = SettableFuture.create();
    SettableFuture<Integer> failing = SettableFuture.create();
    vertx.<Integer>executeBlocking(future -> future.complete(42), VertxHelper.handleWithSettableFuture(succeeding));
    // A failed blocking task must fail the SettableFuture, so get throws an ExecutionException
    // whose cause carries the failure message.
    vertx.<Integer>executeBlocking(future -> future.fail("no answer"), VertxHelper.handleWithSettableFuture(failing));
    assertEquals(Integer.valueOf(42), succeeding.get(10, TimeUnit.SECONDS));
    try {
      failing.get(10, TimeUnit.SECONDS);
      throw new AssertionError("expected a failure");
    } catch (ExecutionException e) {
      assertEquals("no answer", e.getCause().getMessage());
    }
  }

  @Test
  public void ifSucceededSendsFailuresAndThrownExceptionsToTheFailedHandler() {
    List<Object> seen = new ArrayList<>();
    // Throwing inside the success callback must be routed to the failure callback like a failed
    // result, giving the order good, failed, bad value.
    Handler<AsyncResult<String>> handler = VertxHelper.ifSucceeded(value -> {
      if (value.equals("bad")) {
        throw new IllegalStateException("bad value");
      }
      seen.add(value);
    }, (AsyncResult<Void> failed) -> seen.add(failed.cause().getMessage()));
    handler.handle(Future.succeededFuture("good"));
    handler.handle(Future.failedFuture("failed"));
    handler.handle(Future.succeededFuture("bad"));
    assertEquals(asList("good", "failed", "bad value"), seen);
  }

  @Test
  public void ifSucceededFailsTheRouteWithTheErrorCode() throws Exception {
    Router router = Router.router(vertx);
    // The name reaches the success callback, which throws an ErrorCodeException; with a routing
    // context, ifSucceeded is expected to fail the route with it.
    router.get("/users/:name").handler(context -> vertx.<String>executeBlocking(
        future -> future.complete(context.request().getParam("name")),
        VertxHelper.ifSucceeded(name -> {
          throw new ErrorCodeException(CommonCode.NOT_FOUND.code(), "no user " + name);
        }, context)));
    // Here the blocking task itself fails, so the route fails with that failure and the handler
    // below answers 500.
    router.get("/broken").handler(context -> vertx.<String>executeBlocking(
        future -> future.fail("store down"),
        VertxHelper.ifSucceeded(name -> context.response().end(name), context)));
    router.route().failureHandler(context -> {
      Throwable failure = context.failure();
      // The status is the negated error code; "404 no user ann" below means NOT_FOUND.code() is
      // -404, since -(-404) = 404.
      int status = failure instanceof ErrorCodeException ? -((ErrorCodeException) failure).errorCode() : 500;
      context.response().setStatusCode(status).end(failure.getMessage());
    });
    CompletableFuture<HttpServer> listening = new CompletableFuture<>();
    // Port 0 lets the system pick a free port; router::accept passes each request to the router.
    vertx.createHttpServer().requestHandler(router::accept).listen(0, "127.0.0.1", ar -> listening.complete(ar.result()));
    int port = listening.get(10, TimeUnit.SECONDS).actualPort();

    assertEquals("404 no user ann", get(port, "/users/ann"));
    assertEquals("500 store down", get(port, "/broken"));
  }

  private static String get(int port, String path) throws Exception {
    CompletableFuture<String> answer = new CompletableFuture<>();
    // bodyHandler waits for the whole body, and the answer joins the status code and body with a
    // space.
    vertx.createHttpClient().getNow(port, "127.0.0.1", path,
        response -> response.bodyHandler(body -> answer.complete(response.statusCode() + " " + body)));
    return answer.get(10, TimeUnit.SECONDS);
  }
}
