/*
 * Reads an Apache httpd configuration file, keeps every line that is not part of a JRun connector
 * setup in memory, and rewrites the file either without those lines (remove) or with a freshly
 * built JRun block (insert). readApacheFile fills filedata and records jrunDir. Both remove and
 * insert write filedata back exactly as it stands, so readApacheFile is called first.
 */
package solberel.connectorinstaller;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import solberel.util.FileUtils;
import solberel.util.OrderedProperties;
import solberel.util.RB;

/* ----------------- ApacheConfEditor ----------------- */
class ApacheConfEditor
{
  private File httpdFile;
  /**
   * The file's non-JRun lines in their original order; capacity starts at 50 and grows by 25.
   */
  private Vector filedata;
  /**
   * Parent directory of the module path found on a LoadModule jrun_module line; stays null when no
   * such line was read.
   */
  private File jrunDir;

  public ApacheConfEditor(File httpdFile)
    throws ConnectorInstallerException
  {
    // A null or nonexistent file fails at construction, so later methods can assume httpdFile is
    // set.
    if (httpdFile != null && httpdFile.exists())
    {
      this.httpdFile = httpdFile;
      filedata = new Vector(50,25);
    }
    else
      throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.FileNotFound", httpdFile));
  }

  // returns the Apache jrun directory
  public File remove()
    throws IOException, ConnectorInstallerException
  {
    writeApacheFile();
    CIUtil.logDebug(RB.getString(this, "CI.RemoveConfig","Apache", httpdFile));
    return jrunDir;
  }

  public void insert(OrderedProperties properties)
      throws IOException, ConnectorInstallerException
  {
    Vector jrunData = new Vector(20);
    jrunData.addElement("# JRun Settings");

    String shlib = properties.getProperty("shlib");
    String serverstore = properties.getProperty("serverstore");

    // On Windows: enclose the DSO and serverstore path in quotes and
    // normalize the separators
    if ( File.separatorChar == '\\' )
    {
      shlib = FileUtils.normalizeSeparator("\""+shlib+"\"");
      serverstore = FileUtils.normalizeSeparator("\""+serverstore+"\"");
    }

    // Defaults to empty, in which case no AddHandler line is emitted.
    String map = properties.getProperty("map", "");

    jrunData.addElement("LoadModule jrun_module " + shlib);
    jrunData.addElement("<IfModule "+properties.getProperty("module")+">");
    jrunData.addElement("    JRunConfig Verbose " + properties.getProperty("verbose"));

    jrunData.addElement("    JRunConfig Apialloc " + properties.getProperty("apialloc"));

    jrunData.addElement("    JRunConfig Ssl " + properties.getProperty("ssl"));
    jrunData.addElement("    JRunConfig Ignoresuffixmap " + properties.getProperty("ignoresuffixmap"));
    jrunData.addElement("    JRunConfig Serverstore " + serverstore);
    jrunData.addElement("    JRunConfig Bootstrap " + properties.getProperty("bootstrap"));
    jrunData.addElement("    #JRunConfig Errorurl <optionally redirect to this URL on errors>");

    // e.g. AddHandler jrun-handler .jrun
    if ( map.length() > 0 )
      jrunData.addElement("    AddHandler jrun-handler " + map);

    jrunData.addElement("</IfModule>");
    // insert after the last </IfModule>, or append when there is none
    int index = filedata.lastIndexOf("</IfModule>");
    // lastIndexOf gives -1 when there is no closing tag; otherwise the index moves to the line
    // just after it.
    if ( index >= 0 )
      index++;

    // Is there a "End of" marker
    if ( index >= 0 && index < filedata.size() )
    {
      String endOfLine = (String) filedata.get(index);
      if ( endOfLine.startsWith("# End of") )
        index++;
    }

    // Covers both -1 and an index equal to the size (tag or marker on the last line), where addAll
    // at an index would not be used and the block is appended instead.
    if (index >= 0 && index < filedata.size()) {
      filedata.addAll(index, jrunData);
    }
    else {
      filedata.addAll(jrunData);
    }

    // Rewrites the whole file from filedata, so the old JRun lines dropped while reading are
    // replaced rather than duplicated.
    writeApacheFile();

    CIUtil.logDebug(RB.getString(this, "CI.AddConfig","Apache", httpdFile));
  }


  boolean readApacheFile()
    throws ConnectorInstallerException
  {
    boolean jrunConfigured = false;

    CIUtil.logDebug(RB.getString(this, "CI.ParseConfig", "Apache", httpdFile));

    BufferedReader reader=null;
    try
    {
      reader = new BufferedReader(new FileReader(httpdFile));
      String line = null;

      while ( (line = reader.readLine()) != null)
      {
        // JRun settings already exist
        // They will be removed and added later
        if (line.indexOf("# JRun")>=0)
          continue;

        // LoadModule jrun_module
        else if(line.indexOf("LoadModule jrun_module")>=0)
        {
          jrunConfigured = true;
          String tag = "LoadModule jrun_module";
          // For a line such as LoadModule jrun_module "/a/b/mod_jrun.so", the text after the tag
          // is trimmed and passed through CIUtil.unquotePath, and jrunDir becomes /a/b.
          String dir = CIUtil.unquotePath(line.substring(tag.length(),line.length()).trim());
          jrunDir = new File(dir);
          jrunDir = jrunDir.getParentFile();
          CIUtil.logDebug(RB.getString(this, "CI.ConfigForJRun", jrunDir));
        }

        else if ( line.startsWith("<IfModule mod_jrun") && line.endsWith(".c>") )
        {
          // Every line up to and including the closing </IfModule> is skipped, because the outer
          // readLine moves past the line that ends this inner loop.
          jrunConfigured = true;
          // advance to end of block
          while(line != null && !line.startsWith("</IfModule>"))
            line = reader.readLine();
        }

        // JRunConfig setting already exist - must NOT appear more than once
        else if (line.indexOf("JRunConfig")>=0 || line.indexOf("AddHandler jrun-handler")>=0)
          jrunConfigured = true;
        else
          filedata.addElement(line);   // Add all the previous data
      }

      return jrunConfigured;
    }
    catch(IOException io)
    {
      throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.LoadFileErr", httpdFile));
    }
    finally
    {
      try {if (reader != null) reader.close();} catch (IOException ioe) {}
    }
  }

  private void writeApacheFile()
    throws ConnectorInstallerException
  {
    PrintWriter writer=null;
    try
    {
      // FileWriter truncates the file before any line is written.
      writer = new PrintWriter(new BufferedWriter(new FileWriter(httpdFile)));
      int i = 0;
      for (; i<filedata.size(); i++)
        writer.println((String)filedata.elementAt(i));
      writer.flush();
      // PrintWriter keeps its write errors to itself, e.g. a full disk.
      if (writer.checkError())
        throw new IOException();
      CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.WriteFile",httpdFile));
    }
    catch(IOException io)
    {
      throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.CommitFileErr", httpdFile));
    }
    finally
    {
      try {writer.close();}catch(Exception ex){}
    }
  }
}
