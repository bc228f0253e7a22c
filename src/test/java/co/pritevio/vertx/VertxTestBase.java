package co.pritevio.vertx;

import io.vertx.core.Vertx;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * One Vert.x for all tests of a class, closed after them.
 */
public abstract class VertxTestBase {

  protected static Vertx vertx;

  @BeforeClass
  public static void startVertx() {
    vertx = Vertx.vertx();
  }

  @AfterClass
  public static void closeVertx() throws Exception {
    RecordingVerticle.close(vertx);
  }
}
