package solberel.kernel;

/**
 * The service that stands for the server itself. Its operations act on
 * the server that JRun started in this JVM.
 */
public class JRunServer extends ServiceAdapter implements JRunServerMBean
{
    public void stopServer() {
        // The call comes from a remote client, which gets its answer before the server goes.
        new Thread() {
            public void run() {
                // stop is synchronized, so this thread waits while a restart is running.
                JRun.stop();
            }
        }.start();
    }

    public void restartServer() throws Exception {
        // Runs on the caller's thread, unlike stopServer, so a failed restart reaches the caller.
        JRun.restart();
    }
}
