/*
 * Runs BaseLauncher.main with RecordingVerticle while standard error is captured, then checks that
 * each start-up stage logged a line of the form "*** stage(".
 */
package co.pritevio.vertx.launcher;

import static org.junit.Assert.assertTrue;

import co.pritevio.vertx.RecordingVerticle;

import io.vertx.core.Vertx;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class BaseLauncherTest {

  @Test
  public void runsVerticleAndLogsEachStartStage() throws Exception {
    // surefire turns on debug logging for this package; slf4j-simple writes to System.err
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    Vertx vertx;
    // Swapped before main so lines logged during start-up land in the buffer; the finally block
    // restores the real stream even if main or the wait fails.
    System.setErr(new PrintStream(log, true));
    try {
      BaseLauncher.main(new String[]{"run", RecordingVerticle.class.getName()});
      vertx = RecordingVerticle.nextStarted();
    } finally {
      System.setErr(err);
    }
    RecordingVerticle.close(vertx);
    // Only the prefix up to the opening parenthesis is matched, so the logged arguments don't
    // matter.
    for (String stage : new String[]{"afterConfigParsed", "beforeStartingVertx", "afterStartingVertx", "beforeDeployingVerticle"}) {
      assertTrue(stage, log.toString().contains("*** " + stage + "("));
    }
  }
}
