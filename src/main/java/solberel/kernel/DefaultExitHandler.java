package solberel.kernel;

/**
 * The default implementation of JRunExitHandler, which
 * just calls System.exit().
 */
class DefaultExitHandler
    implements JRunExitHandler
{

    /**
     * Calls System.exit with the given exit code.
     */
    public void exitJRun(int exitCode)
    {
        // Ends the JVM, so callers never see this return normally.
        System.exit(exitCode);
    }

}
