package co.pritevio.vertx.example;

import io.vertx.core.AbstractVerticle;

/**
 * Example verticle for the launchers: prints one line when it starts.
 */
public class ExampleVerticle extends AbstractVerticle {

  @Override
  public void start() {
    System.out.println("ExampleVerticle started, clustered: " + vertx.isClustered());
  }
}
