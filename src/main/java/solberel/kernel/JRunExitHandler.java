package solberel.kernel;

/**
 * Called by the kernel, instead of System.exit, when the server stops or
 * cannot start.
 */
public interface JRunExitHandler
{
    /**
     * Ends the server with the given exit code.
     */
    public void exitJRun(int exitCode);
}
