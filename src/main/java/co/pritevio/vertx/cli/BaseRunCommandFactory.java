/*
 * Adapts one prepared BaseRunCommand to Vert.x's command factory interface: define supplies its
 * CLI, and create configures and returns that same instance.
 */
package co.pritevio.vertx.cli;

import co.pritevio.vertx.cli.BaseLauncher.BaseRunCommand;

import io.vertx.core.cli.CLI;
import io.vertx.core.cli.CommandLine;
import io.vertx.core.spi.launcher.Command;
import io.vertx.core.spi.launcher.CommandFactory;

class BaseRunCommandFactory implements CommandFactory<Command> {

  final BaseRunCommand cmd;

  BaseRunCommandFactory(BaseRunCommand command) {
    cmd = command;
  }

  @Override
  public Command create(CommandLine commandLine) {
    // The shared command is configured in place, so the values parsed last are the ones it keeps.
    cmd.configure(commandLine);
    return cmd;
  }

  @Override
  public CLI define() {
    return cmd.prepareCLI();
  }

}
