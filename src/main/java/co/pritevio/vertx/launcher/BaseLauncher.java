/*
 * Starts the application through the Vert.x Launcher command dispatch and hooks into each launcher
 * lifecycle callback. Each hook keeps the base behaviour by calling super first, then logs a debug
 * marker naming the stage.
 */
package co.pritevio.vertx.launcher;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Launcher;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseLauncher extends Launcher {

    private static final Logger logger = LoggerFactory.getLogger(BaseLauncher.class);

    public static void main(String[] args) {
        new BaseLauncher().dispatch(args);
        // Installed only after dispatch returns, so this process-wide handler does not log
        // exceptions that escape threads before that point.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> logger.error("Uncaught exception in thread [" + t.getName() + "]", e));
    }

    /**
     * Private, so instances are created only by main.
     */
    private BaseLauncher() {
    }

    @Override
    public void afterConfigParsed(JsonObject config) {
        // Every hook calls the base implementation before logging, so the launcher's own handling
        // of config, options, deployment and shutdown is unchanged.
        super.afterConfigParsed(config);
        logger.debug("*** afterConfigParsed(JsonObject config)");
    }

    @Override
    public void beforeStartingVertx(VertxOptions options) {
        super.beforeStartingVertx(options);
        logger.debug("*** beforeStartingVertx(VertxOptions options)");
    }

    @Override
    public void afterStartingVertx(Vertx vertx) {
        super.afterStartingVertx(vertx);
        logger.debug("*** afterStartingVertx(Vertx vertx)");
    }

    @Override
    public void beforeDeployingVerticle(DeploymentOptions deploymentOptions) {
        super.beforeDeployingVerticle(deploymentOptions);
        logger.debug("*** beforeDeployingVerticle(DeploymentOptions deploymentOptions)");
    }

    @Override
    public void beforeStoppingVertx(Vertx vertx) {
        super.beforeStoppingVertx(vertx);
        logger.debug("*** beforeStoppingVertx(Vertx vertx)");
    }

    @Override
    public void afterStoppingVertx() {
        super.afterStoppingVertx();
        logger.debug("*** afterStoppingVertx()");
    }
}
