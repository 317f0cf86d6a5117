package solberel.logger;

/**
 * Writes log events to a file.
 */
public interface FileLogEventHandlerMBean extends LogEventHandlerMBean {

    /**
	 * Determines if the log file should be deleted on exit.
	 *
	 * @param deleteOnExit <tt>true</tt> if log file should be
	 *		  deleted, <tt>false</tt> if files should be kept.
	 */
    public void setDeleteOnExit(boolean deleteOnExit);
    /**
     * Reports the value set by setDeleteOnExit.
     */
    public boolean getDeleteOnExit();

    /**
	 * @param filename The filename to set.
	 */
    public void setFilename( String filename );
    /**
     * Returns the path of the log file set by setFilename.
     */
    public String getFilename();

    /**
	 * Gets the size of the log, in bytes.
	 *
	 * @return The size of the log, in bytes.
	 */
    public long getFileSize();

    /**
	 * Sets the <code>String</code> which describes when to rotate
	 * the log. It can be a number of bytes, in which case the
	 * log is rotated as soon as it exceeds the number of bytes
	 * specified by this string, or it can be specified in a
	 * format similar to the Unix <i>at</i> format, to specify
	 * the time that the log should be rotated at that one
	 * instant.
	 *
	 * @param rotationSize The rotation size.
	 */
    public void setRotationSize( String rotationSize );
    /**
     * Returns the rotation setting exactly as given to setRotationSize.
     */
    public String getRotationSize();

    /**
	 * @param rotationFiles The rotation files to set.
	 */
    public void setRotationFiles( int rotationFiles );
    /**
     * The number of rotated files kept.
     */
    public int getRotationFiles();
    
    /**
	 * @param heading The heading to set.
	 */
    public void setHeading( String heading );
    /**
     * The heading text set by setHeading.
     */
    public String getHeading();

    /**
	 * If this is non-zero, then a thread will wait the delay in milliseconds,
	 * and close the opened log, if no writes happen during that period.
	 *
	 * @param closeDelay The closeDelay to set.
	 */
    public void setCloseDelay( long closeDelay );
    /**
     * Zero disables closing the log after an idle period.
     */
    public long getCloseDelay();
}
