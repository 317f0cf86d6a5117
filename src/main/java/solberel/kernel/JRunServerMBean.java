package solberel.kernel;

/**
 * The service that stands for the server itself, registered as
 * ":service=JRunServer". The launcher stops and restarts a server
 * through it.
 */
public interface JRunServerMBean extends ServiceMBean
{
    /**
     * Stops and destroys the services of the server, then ends the
     * server JVM. It returns at once; the server stops on its own thread.
     */
    public void stopServer();

    /**
     * Stops and destroys the services of the server, then deploys them
     * afresh from its jrun.xml in the same JVM.
     */
    public void restartServer() throws Exception;
}
