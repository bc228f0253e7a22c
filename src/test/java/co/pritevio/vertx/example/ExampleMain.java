package co.pritevio.vertx.example;

import co.pritevio.vertx.cli.BaseLauncher;
import co.pritevio.vertx.cli.BaseLauncher.BaseRunCommand;

/**
 * Example main: what the template BaseLauncher.main does, with ExampleVerticle as the verticle.
 */
public class ExampleMain {

  public static void main(String[] args) {
    new BaseLauncher(new BaseRunCommand(ExampleVerticle.class.getName())).dispatch(args);
  }
}
