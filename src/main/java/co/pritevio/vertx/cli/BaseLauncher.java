/*
 * Launches a Vert.x application through Vert.x's command launcher, with one "run" command tied to
 * a fixed main verticle. The launcher registers a single command factory lookup that wraps a
 * BaseRunCommand. When dispatch parses the arguments, the factory passes the parsed command line
 * to configure. That sets the instance count, clustering and an optional Hazelcast config path
 * before the run command starts Vert.x. If clustering is on, beforeStartingVertx loads a Hazelcast
 * config from the given file or from cluster.xml on the classpath, adjusts it and installs it as
 * the cluster manager. The launcher's own lifecycle hooks do nothing, except that a failed
 * deployment closes Vert.x.
 */
package co.pritevio.vertx.cli;

import com.hazelcast.config.ClasspathXmlConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.FileSystemXmlConfig;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.cli.CLI;
import io.vertx.core.cli.CommandLine;
import io.vertx.core.cli.Option;
import io.vertx.core.cli.TypedOption;
import io.vertx.core.impl.launcher.VertxCommandLauncher;
import io.vertx.core.impl.launcher.VertxLifecycleHooks;
import io.vertx.core.impl.launcher.commands.RunCommand;
import io.vertx.core.json.JsonObject;
import io.vertx.core.spi.cluster.ClusterManager;
import io.vertx.core.spi.launcher.CommandFactoryLookup;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Collections;

public class BaseLauncher extends VertxCommandLauncher implements VertxLifecycleHooks {

  /**
   * Wraps the command in one factory inside one lookup. Each lookup call builds a new factory, but
   * every factory holds this same command instance, so it is the only command the launcher can
   * dispatch.
   */
  public BaseLauncher(BaseRunCommand cmd) {
    this(Collections.singletonList(() -> Collections.singletonList(new BaseRunCommandFactory(cmd))));
  }

  public BaseLauncher(Collection<CommandFactoryLookup> lookups) {
    super(lookups);
  }

  public void afterConfigParsed(JsonObject config) {

  }

  public void beforeStartingVertx(VertxOptions vertxOptions) {

  }

  public void afterStartingVertx(Vertx vertx) {

  }

  public void beforeDeployingVerticle(DeploymentOptions deploymentOptions) {

  }

  public void beforeStoppingVertx(Vertx vertx) {

  }

  public void afterStoppingVertx() {

  }

  /**
   * Closes the Vert.x instance after a deployment fails, so a failed start does not leave Vert.x
   * running with nothing deployed.
   */
  public void handleDeployFailed(Vertx vertx, String mainVerticle, DeploymentOptions deploymentOptions, Throwable cause) {
    vertx.close();
  }

  public static class BaseRunCommand extends RunCommand {

    /**
     * Class name of the verticle to deploy. configure copies it into the run command every time it
     * runs.
     */
    private final String mainVerticle;
    /**
     * Stays null until configure has run.
     */
    private CommandLine parsedCommandLine;
    /**
     * Null means the cluster.xml resource on the classpath is used. It can be set before dispatch
     * through the setter, and configure replaces it only when the option is given.
     */
    private String hazelcastConfigFilePath;

    public BaseRunCommand(String mainVerticle) {
      this.mainVerticle = mainVerticle;
    }

    /**
     * Builds the CLI with help, cluster, hazelcast-conf and instances options. The instances
     * default is the processor count, turned into a string when the CLI is built; for example, 8
     * processors give a default of "8".
     */
    public CLI baseCLI(String name, String description) {
      return CLI.create(name)
          .setSummary(description)
          .addOption(new Option()
              .setDescription("Show help")
              .setLongName("help")
              .setFlag(true))
          .addOption(new Option()
              .setDescription("Enable clustering")
              .setLongName("cluster")
              .setFlag(true))
          .addOption(new Option()
              .setDescription("Hazelcast config for clustering. Default is cluster.xml inside the jar")
              .setLongName("hazelcast-conf"))
          .addOption(new TypedOption()
              .setType(Integer.class)
              .setDescription("Number of service/verticle instances. Default is " + Runtime.getRuntime().availableProcessors() + " (number of available processors)")
              .setLongName("instances")
              .setShortName("n")
              .setDefaultValue(Runtime.getRuntime().availableProcessors() + ""));
    }

    public CLI prepareCLI() {
      return baseCLI("run", "A command line to launch " + mainVerticle);
    }

    /**
     * The factory calls this when the command is created, so it always runs before
     * beforeStartingVertx. The cluster flag can only switch clustering on, never off.
     */
    public void configure(CommandLine cmd) {
      setInstances(cmd.getOptionValue("instances"));
      if (cmd.isFlagEnabled("cluster")) {
        setCluster(true);
      }
      if (cmd.getOptionValue("hazelcast-conf") != null) {
        setHazelcastConfigFilePath(cmd.getOptionValue("hazelcast-conf"));
      }
      setMainVerticle(mainVerticle);
      // Kept so that getParsedCommandLine can later expose the options that were parsed.
      parsedCommandLine = cmd;
    }

    public String getHazelcastConfigFilePath() {
      return hazelcastConfigFilePath;
    }

    public void setHazelcastConfigFilePath(String path) {
      hazelcastConfigFilePath = path;
    }

    /**
     * Makes the node join the cluster without waiting and
     * disables Hazelcast's own shutdown hook.
     */
    public void configureHazelcastConfig(Config config) {
      config.setProperty("hazelcast.wait.seconds.before.join", "0");
      config.setProperty("hazelcast.shutdownhook.enabled", " false");
    }

    /**
     * This needs isClustered and the config path set by configure. If clustering is off, only the
     * parent's setup runs.
     */
    @Override
    protected void beforeStartingVertx(VertxOptions options) {
      super.beforeStartingVertx(options);
      if (isClustered()) {
        // Set before any Hazelcast config object is created, so that Hazelcast logs through SLF4J.
        System.setProperty("hazelcast.logging.type", "slf4j");
        Config hazelcastConfig = null;
        if (hazelcastConfigFilePath == null) {
          hazelcastConfig = new ClasspathXmlConfig("cluster.xml");
        } else {
          try {
            hazelcastConfig = new FileSystemXmlConfig(hazelcastConfigFilePath);
          } catch (FileNotFoundException e) {
            // A missing file becomes an IllegalArgumentException that stops startup, instead of a
            // checked exception.
            throw new IllegalArgumentException(hazelcastConfigFilePath + " is not found.");
          }
        }
        // Runs on whichever config was loaded, so an override of configureHazelcastConfig affects
        // both the classpath and the file sources.
        configureHazelcastConfig(hazelcastConfig);
        ClusterManager mgr = new HazelcastClusterManager(hazelcastConfig);
        options.setClusterManager(mgr);
      }
    }

    public CommandLine getParsedCommandLine() {
      return parsedCommandLine;
    }

  }

  /**
   * Example entry point. The anonymous subclass shows where startup code can go. Keeping the super
   * calls keeps the cluster-manager setup.
   */
  public static void main(String[] args) {
    new BaseLauncher(new BaseRunCommand("fully.qualified.class.name.of.verticle.to.launch.here") {

      @Override
      protected void beforeStartingVertx(VertxOptions options) {
        super.beforeStartingVertx(options);
        // You can add custom lines here
      }

      @Override
      protected void beforeDeployingVerticle(DeploymentOptions deploymentOptions) {
        super.beforeDeployingVerticle(deploymentOptions);
        // You can add custom lines here
      }
    }).dispatch(args);
  }

}
