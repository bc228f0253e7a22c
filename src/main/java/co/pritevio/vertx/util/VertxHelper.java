/*
 * Converts Vert.x AsyncResult outcomes into other completion styles: a Guava SettableFuture, a
 * separate failure handler, or failure of a Vert.x Web RoutingContext.
 */
package co.pritevio.vertx.util;

import com.google.common.util.concurrent.SettableFuture;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

public class VertxHelper {

  /**
   * 用来把vertx的future和guava的future打通的handler
   */
  public static <T> Handler<AsyncResult<T>> handleWithSettableFuture(SettableFuture<T> future) {
    // The failure cause becomes the future's exception, so code waiting on it sees the original
    // error.
    return res -> {
      if (res.failed()) {
        future.setException(res.cause());
      } else {
        future.set(res.result());
      }
    };
  }

  // Failures, including exceptions thrown by successHandler, are passed to failedHandler
  public static <T, F> Handler<AsyncResult<T>> ifSucceeded(
          Handler<T> successHandler, Handler<AsyncResult<F>> failedHandler) {
    return res -> {
      if (res.failed()) {
        // Only the cause is forwarded, wrapped in a new failed result, because the failure
        // handler's result type F differs from T.
        failedHandler.handle(Future.failedFuture(res.cause()));
      } else {
        try {
          successHandler.handle(res.result());
        } catch (Exception ex) {
          failedHandler.handle(Future.failedFuture(ex));
        }
      }
    };
  }

  /**
   * 解决vertx里面同步和异步代码都要处理异常的问题，只要在handler里面抛出异常，就能在全局的fallback中处理异常
   */
  public static <T> Handler<AsyncResult<T>> ifSucceeded(
          Handler<T> successHandler, RoutingContext routingContext) {
    return res -> {
      if (res.failed()) {
        // The router's failure handlers then take over the request.
        routingContext.fail(res.cause());
      } else {
        try {
          successHandler.handle(res.result());
        } catch (Exception ex) {
          // Already failed: rethrow instead of failing the context again
          if (routingContext.failed()) {
            // The exception propagates to whatever invoked this handler.
            throw ex;
          }
          routingContext.fail(ex);
        }
      }
    };
  }
}
