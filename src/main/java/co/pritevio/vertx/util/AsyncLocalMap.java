/*
 * Exposes a Vert.x LocalMap through the callback-style AsyncMap interface, so code written against
 * asynchronous maps can run on a local shared map. Each operation calls the matching LocalMap
 * method directly on the caller's thread. It passes the result to the handler before returning.
 * Any throwable becomes a failed future given to the handler, rather than being thrown to the
 * caller.
 */
package co.pritevio.vertx.util;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.shareddata.AsyncMap;
import io.vertx.core.shareddata.LocalMap;

public class AsyncLocalMap<K,V> implements AsyncMap<K,V> {
  
  /**
   * Every operation reads and writes this map directly. Nothing is copied or cached here.
   */
  private LocalMap<K, V> localMap;

  public AsyncLocalMap(LocalMap<K, V> localMap) {
    this.localMap = localMap;
  }

  @Override
  public void get(K key, Handler<AsyncResult<V>> handler) {
    try {
      // A missing key produces a succeeded future holding null, not a failure.
      handler.handle(Future.succeededFuture(localMap.get(key)));
    } catch(Throwable t) {
      handler.handle(Future.failedFuture(t));
    }
  }

  @Override
  public void put(K key, V value, Handler<AsyncResult<Void>> handler) {
    try {
      localMap.put(key, value);
      handler.handle(Future.succeededFuture());
    } catch(Throwable t) {
      handler.handle(Future.failedFuture(t));
    }
  }

  @Override
  public void put(K key, V value, long ttl, Handler<AsyncResult<Void>> handler) {
    try {
      localMap.put(key, value);
      handler.handle(Future.succeededFuture());
    } catch(Throwable t) {
      handler.handle(Future.failedFuture(t));
    }
  }

  @Override
  public void putIfAbsent(K key, V value, Handler<AsyncResult<V>> handler) {
    try {
      // The future holds the value that was already there, or null when this call inserted the
      // value.
      handler.handle(Future.succeededFuture(localMap.putIfAbsent(key, value)));
    } catch(Throwable t) {
      handler.handle(Future.failedFuture(t));
    }
  }

  @Override
  public void putIfAbsent(K key, V value, long ttl, Handler<AsyncResult<V>> handler) {
    try {
      handler.handle(Future.succeededFuture(localMap.putIfAbsent(key, value)));
    } catch(Throwable t) {
      handler.handle(Future.failedFuture(t));
    }
  }

  @Override
  public void remove(K key, Handler<AsyncResult<V>> handler) {
    try {
      // The future holds the removed value, or null if the key was absent.
      handler.handle(Future.succeededFuture(localMap.remove(key)));
    } catch(Throwable t) {
      handler.handle(Future.failedFuture(t));
    }
  }

  @Override
  public void removeIfPresent(K key, V value, Handler<AsyncResult<Boolean>> handler) {
    try {
      // The boolean result reports whether the key was mapped to exactly this value and was
      // removed.
      handler.handle(Future.succeededFuture(localMap.removeIfPresent(key, value)));
    } catch(Throwable t) {
      handler.handle(Future.failedFuture(t));
    }
  }

  @Override
  public void replace(K key, V value, Handler<AsyncResult<V>> handler) {
    try {
      // The future holds the previous value, or null when the key was absent and nothing was
      // replaced.
      handler.handle(Future.succeededFuture(localMap.replace(key, value)));
    } catch(Throwable t) {
      handler.handle(Future.failedFuture(t));
    }
  }

  @Override
  public void replaceIfPresent(K key, V oldValue, V newValue, Handler<AsyncResult<Boolean>> handler) {
    try {
      // True only when the current value matched oldValue and was replaced with newValue.
      handler.handle(Future.succeededFuture(localMap.replaceIfPresent(key, oldValue, newValue)));
    } catch(Throwable t) {
      handler.handle(Future.failedFuture(t));
    }
  }

  @Override
  public void clear(Handler<AsyncResult<Void>> handler) {
    try {
      localMap.clear();
      handler.handle(Future.succeededFuture());
    } catch(Throwable t) {
      handler.handle(Future.failedFuture(t));
    }
  }

  @Override
  public void size(Handler<AsyncResult<Integer>> handler) {
    try {
      // The count reflects the map at the moment of the call. Other users of the same shared map
      // can change it right afterward.
      handler.handle(Future.succeededFuture(localMap.size()));
    } catch(Throwable t) {
      handler.handle(Future.failedFuture(t));
    }
  }

}
