/*
 * Appends formatted log events to a file, opening it on the first write. When a rotation size is
 * set, the file is shifted into numbered backups once it reaches that size. After each write that
 * does not rotate, a positive close delay schedules this handler as a Runnable; run closes the
 * file once no write has happened for that long, or reschedules itself for the remaining time.
 * logEvent, close, run and flush synchronize on the handler, so writes, closing and the timer
 * callback never interleave, and the next write reopens any closed file.
 */
package solberel.logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes log events to a file. The file is opened on the first write; when
 * it reaches the rotation size it is renamed to name.1 (name.1 to name.2,
 * and so on), keeping at most rotationFiles old files, and a new file is
 * started with the heading.
 */
public class FileLogEventHandler extends LogEventHandler
    implements FileLogEventHandlerMBean, Runnable {

    private String filename;
    private boolean deleteOnExit;
    private String rotationSize;
    /**
     * rotationSize in bytes; 0 means never rotate.
     */
    private long rotationBytes;
    private int rotationFiles = 3;
    private String heading;
    private long closeDelay;

    /**
     * Null while the file is closed, after a rotation or an idle close; logEvent reopens it.
     */
    private PrintWriter out;
    /**
     * Time of the last write, which run compares with closeDelay.
     */
    private long lastWrite;
    /**
     * True while a close check is scheduled, so each write does not schedule another one.
     */
    private boolean closeScheduled;

    /**
     * Replaces {server.date} by the server's date pattern, {date MM/dd HH:mm:ss}.
     */
    public static String expandServerDate(String format) {
        return format.replace("{server.date}", "{date MM/dd HH:mm:ss}");
    }

    public synchronized boolean logEvent(LogEvent event) {
        try {
            if (out == null)
                open();
            out.println(event.getFormattedMessage(getFormat()));
            out.flush();
            lastWrite = System.currentTimeMillis();

            // The size is read from the file after each flushed write, so one event can carry it
            // past the limit; a rotation leaves the file closed until the next event.
            if (rotationBytes > 0 && getFileSize() >= rotationBytes)
                rotate();
            else if (closeDelay > 0 && !closeScheduled) {
                scheduleRunnable(this, closeDelay);
                closeScheduled = true;
            }
        }
        catch (Exception e) {
            // Failures are only printed, and the event is still reported as handled.
            e.printStackTrace();
        }
        return true;
    }

    private void open() throws IOException {
        File file = new File(filename);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        // A missing file also has length 0, so the heading goes only into a new or empty file,
        // never into existing content.
        boolean isNew = file.length() == 0;
        out = new PrintWriter(new FileWriter(file, true));
        if (deleteOnExit)
            file.deleteOnExit();
        if (isNew && heading != null)
            out.println(heading);
    }

    private void rotate() {
        close();
        // With rotationFiles 3: name.2 moves to name.3, name.1 to name.2, then the live file to
        // name.1; each target is deleted first because renameTo may not overwrite, which drops the
        // old name.3.
        for (int i = rotationFiles; i > 0; i--) {
            File to = new File(filename + "." + i);
            to.delete();
            new File(i == 1 ? filename : filename + "." + (i - 1)).renameTo(to);
        }
        // Removes the live file in case its rename failed, so the next open starts a fresh file
        // with the heading.
        new File(filename).delete();
    }

    private synchronized void close() {
        if (out != null)
            out.close();
        out = null;
    }

    /**
     * Closes the file after closeDelay without writes.
     */
    public synchronized void run() {
        // For example, with closeDelay 60000 and the last write 20000 ms ago, the check is
        // rescheduled for 40000 ms later; when the file is already closed, the flag is just
        // cleared.
        long idle = System.currentTimeMillis() - lastWrite;
        try {
            if (idle >= closeDelay || out == null) {
                close();
                closeScheduled = false;
            }
            else
                scheduleRunnable(this, closeDelay - idle);
        }
        catch (Exception e) {
            // Clearing the flag lets the next write schedule a new check.
            closeScheduled = false;
        }
    }

    public synchronized void flush() {
        if (out != null)
            out.flush();
    }

    public void stop() throws Exception {
        close();
        super.stop();
    }

    public void setDeleteOnExit(boolean deleteOnExit) {
        this.deleteOnExit = deleteOnExit;
    }

    public boolean getDeleteOnExit() {
        return deleteOnExit;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public long getFileSize() {
        return new File(filename).length();
    }

    /**
     * A number of bytes, with an optional k or m suffix (e.g. "200k").
     */
    public void setRotationSize(String rotationSize) {
        this.rotationSize = rotationSize;
        // Case-insensitive: "200k" is 200 × 1024 = 204800 bytes, "2m" is 2097152 and "500" is 500;
        // text that is not a number once the suffix is removed throws NumberFormatException.
        String s = rotationSize.trim().toLowerCase();
        long unit = s.endsWith("k") ? 1024 : s.endsWith("m") ? 1024 * 1024 : 1;
        if (unit > 1)
            s = s.substring(0, s.length() - 1);
        rotationBytes = Long.parseLong(s) * unit;
    }

    public String getRotationSize() {
        return rotationSize;
    }

    public void setRotationFiles(int rotationFiles) {
        this.rotationFiles = rotationFiles;
    }

    public int getRotationFiles() {
        return rotationFiles;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getHeading() {
        return heading;
    }

    public void setCloseDelay(long closeDelay) {
        this.closeDelay = closeDelay;
    }

    public long getCloseDelay() {
        return closeDelay;
    }
}
