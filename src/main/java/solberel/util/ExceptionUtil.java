package solberel.util;

/**
 * Helpers that print parts of a stack trace.
 */
public class ExceptionUtil {

    /**
     * Returns the stack frame at the given depth, 0 being where t was made.
     */
    public static String getCallAt(Throwable t, int frame) {
        StackTraceElement[] st = t.getStackTrace();
        // A depth past the end gives an empty string; a negative depth throws.
        return frame < st.length ? st[frame].toString() : "";
    }

    /**
     * Returns the first n frames, one per line.
     */
    public static String getStackTraceLines(Throwable t, int n) {
        StackTraceElement[] st = t.getStackTrace();
        StringBuffer sb = new StringBuffer();
        // An n larger than the trace gives the whole trace, and an n of zero or less gives an
        // empty string.
        for (int i = 0; i < n && i < st.length; i++) {
            sb.append("\tat ").append(st[i]).append('\n');
        }
        return sb.toString();
    }

    /**
     * Returns the frames from the top down to, and including, the first one that starts with
     * prefix (all frames if none does).
     */
    public static String getStackTraceUpTo(Throwable t, String prefix) {
        StackTraceElement[] st = t.getStackTrace();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < st.length; i++) {
            sb.append("\tat ").append(st[i]).append('\n');
            // The frame is appended before the test, so the matching frame is included.
            if (st[i].toString().startsWith(prefix)) {
                break;
            }
        }
        return sb.toString();
    }
}
