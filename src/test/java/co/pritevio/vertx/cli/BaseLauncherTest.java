/*
 * Drives the cli BaseLauncher end to end through its run command, using RecordingVerticle, which
 * pushes the Vert.x of each started instance onto a static queue that the tests poll. Each test
 * launches through run, then takes exactly the queue entries its own launch adds, checks them and
 * closes the Vert.x so no instance outlives the test. One test expects start-up to stop with an
 * exception before any verticle starts, and another expects the launcher itself to close Vert.x
 * after a failed deployment.
 */
package co.pritevio.vertx.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import co.pritevio.vertx.RecordingVerticle;
import co.pritevio.vertx.cli.BaseLauncher.BaseRunCommand;

import com.hazelcast.config.Config;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Vertx;
import io.vertx.core.impl.VertxInternal;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BaseLauncherTest {

  private static void run(Class<?> verticle, String... args) {
    // Tests don't rely on dispatch having finished deploying; they wait through
    // RecordingVerticle.nextStarted, which polls the queue for up to 60 seconds.
    new BaseLauncher(new BaseRunCommand(verticle.getName())).dispatch(args);
  }

  @Test
  public void runStartsTheGivenNumberOfInstances() throws Exception {
    run(RecordingVerticle.class, "run", "-n", "2");
    Vertx vertx = RecordingVerticle.nextStarted();
    // With -n 2 each of the two instances records its Vert.x, so assertSame shows both were
    // deployed into one Vert.x, which is then closed once.
    assertSame(vertx, RecordingVerticle.nextStarted());
    RecordingVerticle.close(vertx);
  }

  @Test
  public void clusterFormsFromTheShippedClusterXml() throws Exception {
    // No --hazelcast-conf is given, so the config checked below is expected to be the one shipped
    // with the launcher.
    run(RecordingVerticle.class, "run", "-n", "1", "--cluster");
    Vertx vertx = RecordingVerticle.nextStarted();
    try {
      assertTrue(vertx.isClustered());
      // The casts hold only when --cluster has built the Vert.x with a Hazelcast cluster manager.
      Config config = ((HazelcastClusterManager) ((VertxInternal) vertx).getClusterManager()).getConfig();
      assertTrue(config.getNetworkConfig().getJoin().getTcpIpConfig().isEnabled());
      assertEquals("0", config.getProperty("hazelcast.wait.seconds.before.join"));
    } finally {
      RecordingVerticle.close(vertx);
    }
  }

  @Test
  public void missingHazelcastConfStopsStartUp() {
    // The exception is expected to escape dispatch itself, before any verticle starts, so nothing
    // is added to the queue.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> run(RecordingVerticle.class, "run", "--cluster", "--hazelcast-conf", "no/such/hazelcast.xml"));
    assertEquals("no/such/hazelcast.xml is not found.", e.getMessage());
  }

  @Test
  public void failedDeploymentClosesVertx() throws Exception {
    run(RecordingVerticle.Failing.class, "run", "-n", "1");
    Vertx vertx = RecordingVerticle.nextStarted();
    // a closed Vert.x refuses new deployments
    String refused = null;
    // Closing after the failed start is asynchronous, so the probe is retried up to 100 times with
    // 50 ms pauses; a successful deployment yields null and the loop goes on.
    for (int i = 0; i < 100 && refused == null; i++) {
      CompletableFuture<String> deployed = new CompletableFuture<>();
      vertx.deployVerticle(new AbstractVerticle() {
      }, ar -> deployed.complete(ar.failed() ? ar.cause().getMessage() : null));
      refused = deployed.get(10, TimeUnit.SECONDS);
      Thread.sleep(50);
    }
    assertEquals("Vert.x closed", refused);
  }
}
