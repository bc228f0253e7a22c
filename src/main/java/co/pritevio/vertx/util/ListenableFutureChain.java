/*
 * Bridges a Guava ListenableFuture to a Vert.x handler. The then method turns success or failure
 * into an AsyncResult.
 */
package co.pritevio.vertx.util;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;

import javax.annotation.Nonnull;

public class ListenableFutureChain<T> {

  private final ListenableFuture<T> future;

  public ListenableFutureChain(ListenableFuture<T> future) {
    this.future = future;
  }

  public static <V> ListenableFutureChain<V> afterFuture(ListenableFuture<V> future) {
    return new ListenableFutureChain<>(future);
  }

  public void then(Handler<AsyncResult<T>> handler, Vertx vertx) {
    Futures.addCallback(future, new FutureCallback<T>() {
      public void onSuccess(T t) {
        handler.handle(Future.succeededFuture(t));
      }

      public void onFailure(@Nonnull Throwable throwable) {
        handler.handle(Future.failedFuture(throwable));
      }
    }, command -> vertx.runOnContext(v -> command.run()));
  }
}
