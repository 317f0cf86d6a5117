/*
 * Debug switches read once from system properties when the class loads, plus a trace method that
 * prints to standard error. A switch is on when its property is set to any value, and most also
 * follow all or a broader switch. trace prints an optional timestamp and caller location, then the
 * message, and then optionally part of the current stack.
 */
package solberel.util;

import java.util.Date;

/**
 * Simple access to flags to enable or disable debugging/warning messages.
 */
public class Trace {

    /* ------------------------------------------------------------------
     * Enable/disable trace here
     * ------------------------------------------------------------------ */
    public final static boolean all = false || System.getProperty("trace.all") != null;
    /**
     * The leading false has no effect; with all set, every flag that ORs in all comes on, but
     * caller reads only its own property.
     */
    public final static boolean debug = false || all || System.getProperty("trace.debug") != null;
    public final static boolean deploy = false || all || System.getProperty("trace.deploy") != null;
    public final static boolean ejb = false || all || System.getProperty("trace.ejb") != null;
    public final static boolean persistence = false || all || System.getProperty("trace.persistence") != null;
    public final static boolean invoke = false || all || System.getProperty("trace.invoke") != null;
    public final static boolean security = false || all || System.getProperty("trace.security") != null;
    public final static boolean jndi = false || all || System.getProperty("trace.jndi") != null;
    public final static boolean servlet = false || all || System.getProperty("trace.servlet") != null;
    public final static boolean websecurity = false || all || System.getProperty("trace.websecurity") != null;
    public final static boolean classloader = false || all || System.getProperty("trace.classloader") != null;
    public final static boolean jdbc = false || all || System.getProperty("trace.jdbc") != null;
    public static final boolean mdb = false || all || System.getProperty("trace.mdb") != null;
    /**
     * mdbinvoke and mdbdeploy also come on with mdb, so trace.mdb enables the whole group.
     */
    public static final boolean mdbinvoke = false || all || mdb || System.getProperty("trace.mdbinvoke") != null;
    public static final boolean mdbdeploy = false || all || mdb || System.getProperty("trace.mdbdeploy") != null;
    public static final boolean jms = false || all || System.getProperty("trace.jms") != null;
    /**
     * jms turns on jmscore and jmsj2ee, and jmsj2ee in turn turns on jmswrapper, jmsadapter and
     * jmssecurity. Each flag reads flags declared above it, which are already set when it is
     * initialized, so the declaration order matters.
     */
    public static final boolean jmscore = false || all || jms || System.getProperty("trace.jmscore") != null;
    public static final boolean jmsj2ee = false || all || jms || System.getProperty("trace.jmsj2ee") != null;
    public static final boolean jmswrapper = false || all || jmsj2ee || System.getProperty("trace.jmswrapper") != null;
    public static final boolean jmsadapter = false || all || jmsj2ee || System.getProperty("trace.jmsadapter") != null;
    public static final boolean jmssecurity = false || all || jmsj2ee || System.getProperty("trace.jmssecurity") != null;
    /**
     * jmsxa follows both jmsj2ee and jmswrapper.
     */
    public static final boolean jmsxa = false || all || jmsj2ee ||jmswrapper || System.getProperty("trace.jmsxa") != null;
    /**
     * cluster also comes on with debug.
     */
    public static final boolean cluster = false || all || debug || System.getProperty("trace.cluster") != null;
    /**
     * The non-short-circuit | gives the same result as || here, since every operand is a plain
     * boolean.
     */
    public static final boolean iiop = false | all | System.getProperty("trace.iiop") != null;
    public static final boolean ci = false | all | System.getProperty("trace.ci") != null;
    public static final boolean xml = false | all | System.getProperty("trace.xml") != null;
    public static final boolean appclient = false | all | System.getProperty("trace.appclient") != null;
    public static final boolean clustertrn = false | all | System.getProperty("trace.clustertrn") != null;
    public static final boolean jca = false | all | System.getProperty("trace.jca") != null;
    /**
     * jmsgc and jmscc follow jmscore, so they also come on through jms or all.
     */
    public static final boolean jmsgc = false | jmscore || System.getProperty("trace.jmsgc") != null;
    public static final boolean jmscc = false | jmscore || System.getProperty("trace.jmscc") != null;
    public static final boolean clusterjrpp = false || all || System.getProperty("trace.clusterjrpp") != null;
    public static final boolean usrtrn = false | all | System.getProperty("trace.usrtrn") != null;
    public static final boolean trn = false | all | System.getProperty("trace.trn") != null;
    public static final boolean caller = false || System.getProperty("trace.caller") != null;
    /**
     * Null unless trace.stackPrefix is set.
     */
    public static final String stackPrefix = System.getProperty("trace.stackPrefix");
    /**
     * Not final, so it can be changed at run time; trace reads it on every call.
     */
    public static int stackLines;
    public static final boolean timeStamp;

    static {
        stackLines = 0;
        try {
            stackLines = Integer.parseInt(System.getProperty("trace.stackLines"));
        } catch (NumberFormatException e) {
            // missing or malformed property leaves stack tracing off
        }
        timeStamp = System.getProperty("trace.timeStamp") != null;
    }

    /* ------------------------------------------------------------------
     * routines
     * ------------------------------------------------------------------ */

    public static void trace(String str) {
        // The date is printed with no separator before whatever follows on the same line.
        if (timeStamp) {
            System.err.print((new Date()).toString());
        }
        if (caller) {
            // The location comes from a Throwable created here, so it reflects the stack of this
            // trace call.
            System.err.print(ExceptionUtil.getCallAt(new Throwable(), 1) + " ");
        }
        System.err.println(str);
        // A positive stackLines takes precedence, and stackPrefix is used only when stackLines is
        // 0 or less; -Dtrace.stackLines=5 passes 5 to getStackTraceLines.
        if (stackLines > 0) {
            System.err.println(ExceptionUtil.getStackTraceLines(new Throwable(), stackLines));
        } else if (stackPrefix != null) {
            System.err.println(ExceptionUtil.getStackTraceUpTo(new Throwable(), stackPrefix));
        }
    }
}
