package solberel.kernel.agents;

import java.io.Serializable;

/**
 * Instances of this interface are passed along when reading a file so
 * that a particular file section and filtered view can be returned.
 */

public interface FileView
  extends Serializable
{
  /**
   * Return this from readLine to keep reading.
   */
  public static final int READ_NEXT_LINE = 0;
  /**
   * Return this from readLine to stop reading the file early.
   */
  public static final int READ_END = 1;

  /**
   * Called for each line that is read from the file.
   *
   * @param lineNumber the line number of the line
   * @param line the line that was read
   * @return the next action to perform; either READ_NEXT_LINE or READ_END
   */
  public int readLine(int lineNumber, String line);
}
