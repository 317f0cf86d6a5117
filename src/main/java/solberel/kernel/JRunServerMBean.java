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
     * Stops the services of the server, then inits and starts them
     * again in the same JVM.
     */
    public void restartServer() throws Exception;

    /**
     * Returns the status of the server: one of JRun's STATUS_* values.
     */
    public int getServerStatus();
}
