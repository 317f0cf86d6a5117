package solberel.logger;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import solberel.util.PropertiesUtil;

/**
 * One log message with its type, its optional exception and the time it
 * was created, so a buffered event keeps its own time when written later.
 */
public class LogEvent implements Serializable {

    /**
     * The types are bit flags, one per LoggerService level.
     */
    public static final int ERROR   = 1;
    /**
     * getLevel matches exact values, so a combination of flags is reported as "user".
     */
    public static final int WARNING = 2;
    public static final int INFO    = 4;
    public static final int DEBUG   = 8;
    public static final int METRICS = 16;
    public static final int USER    = 32;

    private int type;
    private String message;
    private Throwable throwable;
    private long time;
    private String format;

    public LogEvent(int type, String msg, Throwable t) {
        this.type = type;
        this.message = msg;
        this.throwable = t;
        // Taken at creation, so a buffered event keeps its own time.
        this.time = System.currentTimeMillis();
    }

    public LogEvent(int type, String msg) {
        this(type, msg, null);
    }

    public int getType() {
        return type;
    }

    /**
     * The format used when a handler has none of its own.
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Formats this event. The format may use {date <SimpleDateFormat
     * pattern>} and {server.date} for the event time, {log.level},
     * {log.message}, and {log.exception}, which is empty or a line
     * separator followed by the stack trace.
     *
     * @param format  the handler's format; when null, the event's own
     */
    public String getFormattedMessage(String format) {
        if (format == null)
            format = this.format;
        // Turns {server.date} into a {date ...} pattern that the loop below handles.
        format = FileLogEventHandler.expandServerDate(format);

        int i;
        // "{date " is six characters, so the pattern runs from i + 6 up to the next '}'. For
        // example, {date HH:mm} gives "HH:mm". A pattern cannot contain '}'.
        while ((i = format.indexOf("{date ")) != -1) {
            int j = format.indexOf('}', i);
            format = format.substring(0, i)
                + new SimpleDateFormat(format.substring(i + 6, j)).format(new Date(time))
                + format.substring(j + 1);
        }

        Properties props = new Properties();
        props.setProperty("log.level", getLevel());
        props.setProperty("log.message", message == null ? "" : message);
        String exception = "";
        if (throwable != null) {
            StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            // Trimming drops the trailing newline of the trace. The leading separator puts the
            // trace on its own lines.
            exception = System.getProperty("line.separator") + sw.toString().trim();
        }
        props.setProperty("log.exception", exception);
        // The dates are already substituted here. The log.* values are passed as variables to
        // expandDynamicVariables.
        return PropertiesUtil.expandDynamicVariables(format, null, props);
    }

    /**
     * USER and any value not listed give "user".
     */
    private String getLevel() {
        switch (type) {
        case ERROR:   return "error";
        case WARNING: return "warning";
        case INFO:    return "info";
        case DEBUG:   return "debug";
        case METRICS: return "metrics";
        default:      return "user";
        }
    }
}
