package solberel.cluster;

import java.io.File;
import java.io.FilenameFilter;

/**
 * <p>Title: Java Application Server</p>
 * <p>Description: Custom FileNameFilter that excludes WEB-INF.</p>
 *
 */

public class WebAppFileNameFilter implements FilenameFilter {


  /**
   * Rejects only the exact name WEB-INF; the match is case-sensitive and ignores the directory.
   */
  public boolean accept(File dir, String name) {
    boolean result = true;
    if (name.equals("WEB-INF")) {
      result = false;
    }

    return result;
  }

}
