package solberel.instrument;

/**
 * Method instrumentation of the request threads.
 */
public class MethodInstrumentor {

    /**
     * Clears the results left on this thread by the previous request; no results are recorded
     * yet, so there is nothing to clear.
     */
    public static void clearRequestThreadResults() {
    }
}
