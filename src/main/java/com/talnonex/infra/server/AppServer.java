/*
 * Builds the application's contexts from a configuration and runs its startup and shutdown
 * sequences. The constructor creates the contexts in dependency order, each receiving the ones
 * built before it. start launches the server, then calls a series of service operations ending
 * with opening the window. stop closes the server, infrastructure and repository contexts in turn
 * and logs the elapsed time.
 */
package com.talnonex.infra.server;

import com.talnonex.contexts.ConfigContext;
import com.talnonex.contexts.HandlerContext;
import com.talnonex.contexts.InfraContext;
import com.talnonex.contexts.RepositoryContext;
import com.talnonex.contexts.ServerContext;
import com.talnonex.contexts.ServiceContext;
import com.talnonex.utils.AppUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppServer.class);

    private final InfraContext infraContext;
    private final RepositoryContext repositoryContext;
    private final ServiceContext serviceContext;
    private final ServerContext serverContext;

    /**
     * Order matters: the service context takes the infra and repository contexts, handlers take
     * services, and the server takes handlers; the handler context lives only as a server
     * dependency and is not kept as a field.
     */
    public AppServer(ConfigContext configContext) {
        this.infraContext = new InfraContext();
        this.repositoryContext = new RepositoryContext(configContext);
        this.serviceContext = new ServiceContext(configContext, infraContext, repositoryContext);
        HandlerContext handlerContext = new HandlerContext(serviceContext);
        this.serverContext = new ServerContext(configContext, handlerContext);
    }

    public void start() {
        LOGGER.info("Arrancando el servidor de la aplicación...");
        long startTime = System.currentTimeMillis();

        // The logged elapsed time covers only this server start, not the service calls that
        // follow.
        serverContext.server().start();

        LOGGER.info("Servidor de la aplicación arrancado {}", AppUtils.elapsedTime(startTime));

        serviceContext.settings().logSystemInfo();
        serviceContext.mediaTools().installMissing();

        serviceContext.sync().resume();
        serviceContext.library().watch();
        serviceContext.phoneCatalog().watch();

        serviceContext.cloud().watch();

        // Tareas en segundo plano para no bloquear el arranque.
        serviceContext.catalog().refreshInBackground();

        serviceContext.updates().checkInBackground();

        serviceContext.app().openWindow();
    }

    public void stop() {
        LOGGER.info("Deteniendo todos los procesos del servidor de la aplicación...");
        long startTime = System.currentTimeMillis();

        // Only these three contexts are closed here; the service context has no close call in this
        // method.
        serverContext.close();
        infraContext.close();
        repositoryContext.close();

        LOGGER.info("Procesos del servidor de la aplicación detenidos {}", AppUtils.elapsedTime(startTime));
    }
}
