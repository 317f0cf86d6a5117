package solberel.kernel.agents;

import java.util.ArrayList;
import java.util.List;

/**
 * A view of a log file which allows searching by word groups and
 * supports forward or reverse searching.
 */

public class LogFileView
  implements FileView
{
  /**
   * Keeps the first maxLines matching lines.
   */
  public static final int DIRECTION_FORWARD = 0;
  /**
   * Keeps the last maxLines matching lines; older matches are dropped as newer ones arrive.
   */
  public static final int DIRECTION_BACKWARD = 1;
  private int direction;
  /**
   * A null bound means the range is open on that side. Both bounds are inclusive.
   */
  private Integer startAt;
  private Integer endAt;
  /**
   * A null value means no limit on kept lines.
   */
  private Integer maxLines;
  private String[] keywords;
  private boolean caseSensitive;
    
  private int totalLines = 0;
  /**
   * Parallel to lines: index i in each describes the same kept line.
   */
  private List lineNumbers = new ArrayList();
  private List lines = new ArrayList();

  /**
   * Creates a LogFileView. The direction of searching defaults to
   * forward, all lines are included and <i>maxLines</i> is unbounded.
   */
  public LogFileView()
  {
    this.direction = DIRECTION_FORWARD;
  }

  /**
   * Get the total number of lines read from the log file.
   *
   * @return the number of lines
   */
  public int getTotalLineCount()
  {
    return totalLines;
  }

  /**
   * Get the number of lines that met the criteria
   *
   * @return the number of lines in this view
   */
  public int getLineCount()
  {
    return lineNumbers.size();
  }

  /**
   * Get the line number of a line in this view
   *
   * @param index the index in the view
   * @return the line number
   */
  public int getLineNumber(int index)
  {
    return ((Integer)lineNumbers.get(index)).intValue();
  }

  public String getLine(int index)
  {
    return (String)lines.get(index);
  }

  /**
   * The filters are left as they are, so the same view can be reused for another read.
   */
  public void clearResults()
  {
    totalLines = 0;
    lineNumbers = new ArrayList();
    lines = new ArrayList();
  }

  /**
   * Set the direction to search the log: DIRECTION_FORWARD or
   * DIRECTION_BACKWARD. If the direction is DIRECTION_FORWARD, only the
   * first maxLines matching lines are kept. If the direction is
   * DIRECTION_BACKWARD, the last maxLines matching lines are kept.
   *
   * @param direction the direction in which to read the file:
   * DIRECTION_FORWARD or DIRECTION_BACKWARD
   */
  public void setDirection(int direction)
  {
    this.direction = direction;
  }
  public void setStartAt(int lineNumber)
  {
    this.startAt = new Integer(lineNumber);
  }

  public void clearStartAt()
  {
    this.startAt = null;
  }

  public void setEndAt(int lineNumber)
  {
    this.endAt = new Integer(lineNumber);
  }

  public void clearEndAt()
  {
    this.endAt = null;
  }


  public void setMaxLines(int maxLines)
  {
    this.maxLines = new Integer(maxLines);
  }

  public void clearMaxLines()
  {
    this.maxLines = null;
  }

  /**
   * Lowercases the keywords up front when the match is case-insensitive, so readLine only has to
   * lowercase each line. A null keywords array turns filtering off.
   */
  public void setKeywords(String[] keywords, boolean caseSensitive)
  {
    if (keywords != null) {
      this.keywords = new String[keywords.length];
      this.caseSensitive = caseSensitive;
      if (!caseSensitive) {
        for (int i = 0; i < keywords.length; i++) {
          this.keywords[i] = keywords[i].toLowerCase();
        }
      } else {
        for (int i = 0; i < keywords.length; i++) {
          this.keywords[i] = keywords[i];
        }
      }
    } else {
      this.keywords = null;
    }
  }

  public int readLine(int lineNumber, String line)
  {
    // Counts every line offered, including those later filtered out.
    totalLines++;
    if (startAt != null && lineNumber < startAt.intValue()) {
      return READ_NEXT_LINE;
    }
    if (endAt != null && lineNumber > endAt.intValue()) {
      return READ_NEXT_LINE;
    }

    int numLinesAccepted = lineNumbers.size();
    
    // Forward mode stops accepting once full, but still returns READ_NEXT_LINE so totalLines
    // counts the whole file.
    if (direction == DIRECTION_FORWARD &&
        (maxLines != null && numLinesAccepted >= maxLines.intValue())) {
      return READ_NEXT_LINE;
    }

    // A line must contain every keyword, not just any one of them.
    if (keywords != null) {
      if (caseSensitive) {
        for (int i = 0; i < keywords.length; i++) {
          if (line.indexOf(keywords[i]) == -1) {
            return READ_NEXT_LINE;
          } 
        }
      } else {
        String matchLine = line.toLowerCase();
        for (int i = 0; i < keywords.length; i++) {
          if (matchLine.indexOf(keywords[i]) == -1) {
            return READ_NEXT_LINE;
          }
        }
      }
    }
        
    if (direction == DIRECTION_BACKWARD) {
      // Backward mode acts as a sliding window: with maxLines 2 and matches on lines 3, 7 and 9,
      // lines 7 and 9 are kept.
      if (maxLines != null && numLinesAccepted >= maxLines.intValue()) {
        lineNumbers.remove(0);
        lines.remove(0);
      }
    }
    lineNumbers.add(new Integer(lineNumber));
    lines.add(line);

    // just keep reading the whole file
    return READ_NEXT_LINE;
  }

  /**
   * Returns the line numbers and lines as a string.
   *
   * @return the line numbers and lines as a string
   */
  public String toString()
  {
    StringBuffer buff = new StringBuffer();
    buff.append("Total Lines: " + totalLines + "\n");
    for (int i = 0; i < getLineCount(); i++) {
      buff.append(getLineNumber(i) + ": " + getLine(i) + "\n");
    }
    return buff.toString();
  }
}
