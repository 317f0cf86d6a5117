package solberel.instrument;

/**
 * Keeps the method instrumentation results of the request that runs on each thread.
 */
public class MethodInstrumentor {

    private static final ThreadLocal results = new ThreadLocal();

    /**
     * Clears the results left on this thread by the previous request.
     */
    public static void clearRequestThreadResults() {
        results.remove();
    }
}
