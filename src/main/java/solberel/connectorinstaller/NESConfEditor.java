/*
 * Edits an NES server configuration file such as obj.conf or magnus.conf so that JRun connector
 * directives can be added or removed. readFile must run first: it loads every line into m_data
 * except the JRun-related ones. It also remembers anchor lines (last Init, the default object's
 * opening tag, the last PathCheck and ObjectType in that object, a servlet pfx2dir mapping) and
 * the connector directory named in a load-modules line. remove rewrites the file from the kept
 * lines. insert adds fresh directives after the anchors, which it finds again by string equality,
 * and rewrites the file only when an anchor was found.
 */
package solberel.connectorinstaller;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

import solberel.util.FileUtils;
import solberel.util.OrderedProperties;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * Each instance edits one file; the anchor fields hold exact copies of entries in m_data, so
 * insert relies on indexOf still finding them unchanged.
 */
class NESConfEditor {
    private File m_confFile;
    /**
     * Lines of the file in order, minus the JRun-related ones dropped by readFile.
     */
    private Vector m_data;
    private String m_wsType;
    /**
     * Anchors start empty so that insert skips any section whose anchor readFile never set.
     */
    private String lastInitLine = "";
    private String defaultObjectLine = "";
    private String lastPathCheckLine = "";
    private String lastObjectTypeLine = "";
    private String servletMappingLine = "";
    /**
     * Parent directory of the shlib in a JRun load-modules Init line; stays null if no such line
     * was read, and is what remove returns.
     */
    private File jrunDir;

    // prefix added in front of mappings in configuration files of webservers
    private final String JRUN_COMMENT = "#JRun ";

    public NESConfEditor(String wsType, File confFile) throws ConnectorInstallerException {
        // Rejecting a null or missing file here means readFile never opens a nonexistent path.
        if (confFile == null || !confFile.exists()) 
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.FileNotFound", confFile));

        m_confFile = confFile;
        m_data = new Vector(50,25);
        m_wsType = wsType;
    }
    
    /**
     * Writes back only the lines readFile kept, so the JRun directives it dropped vanish from the
     * file and a servlet mapping that insert had commented out comes back uncommented.
     */
    public File remove() throws IOException, ConnectorInstallerException {
        writeFile();
        CIUtil.logDebug(RB.getString(this, "CI.RemoveConfig", m_wsType, m_confFile));
        return jrunDir;
    }
    
    /**
     * Expects readFile to have run: old JRun lines are already out of m_data, so writeFile
     * replaces them with the new set instead of duplicating them. Keys read are serverstore,
     * bootstrap, shlib, funcs, fn, verbose, apialloc, ssl, ignoresuffixmap, and map0, map1 and so
     * on for extension mappings.
     */
    public void insert(OrderedProperties properties) 
                throws IOException, ConnectorInstallerException {
        boolean dataChanged = false;
        // add JRun specific directives in default object section
        if (defaultObjectLine.length() > 0) {
            // indexOf returns the first equal line; -1 means the anchor is gone and the whole
            // default object step is skipped.
            int defaultObjectLineNum = m_data.indexOf(defaultObjectLine);
            if (defaultObjectLineNum >= 0) {
                // add NameTrans line if missing
                String serverstore = properties.getProperty("serverstore");

                // On platforms whose separator is a backslash, the path passes through
                // FileUtils.normalizeSeparator before going into the directive.
                if (File.separatorChar == '\\') 
                    serverstore = 
                        FileUtils.normalizeSeparator(serverstore);
                ObjLineProperties jrunInit = new ObjLineProperties();
                jrunInit.put("serverstore", serverstore);
                jrunInit.put("bootstrap", properties.getProperty("bootstrap"));
                // Placed directly after the default object's opening tag, so the jrunfilter
                // NameTrans comes before the object's existing NameTrans lines.
                m_data.insertElementAt("NameTrans fn=\"jrunfilter\" "+jrunInit.toString(), defaultObjectLineNum+1);

                //add support for mapping
                try{
                    boolean needMappingSection = false;
                    int i = 0;
                    // add an ObjectType directive for each mapped extension
                    while (properties.getProperty("map"+i)!= null){
                        // Mappings are read as map0, map1 and so on, stopping at the first missing
                        // index. Mapping i goes to the position of the last PathCheck plus 1 plus
                        // i, so with map0 and map1 the two ObjectType lines follow that PathCheck
                        // in the same order and stay ahead of the existing ObjectType lines.
                        m_data.insertElementAt("ObjectType fn=type-by-exp exp=*"+properties.getProperty("map"+i)+" type=\"jrun-internal/\"",
                             m_data.indexOf(lastPathCheckLine)+i+1);
                        i++;
                        needMappingSection = true;
                    }

                    if (needMappingSection) {
                        // A single Service line serves all mapped extensions; it goes after the
                        // last kept ObjectType line and routes the jrun-internal/ type to
                        // jrunservice.
                        m_data.insertElementAt("Service method=(GET|POST) type=\"jrun-internal/\" fn=\"jrunservice\"", 
                            m_data.indexOf(lastObjectTypeLine)+1);
                      
                    }
                }
                catch (Exception e){
                    // An out-of-range insert position or any other failure only costs the mapping
                    // directives; the rest of insert still runs.
                    CIUtil.logDebug("NES insert: could not add directives to handle JRun extension mappings");
                } 
                                
                // add jrun object to obj.conf
                m_data.addElement("<Object name=\"jrun\">");
                m_data.addElement("PathCheck fn=\"jrunfilter\"");
                m_data.addElement("Service fn=\"jrunservice\"");
                m_data.addElement("</Object>");
                
                dataChanged = true;
            }
        }
        // add Init lines after last Init line.
        if (lastInitLine.length() > 0) {
            // The two Init lines land consecutively right after the last Init line that readFile
            // kept.
            int lastInitLineNum = m_data.indexOf(lastInitLine);              
            if (lastInitLineNum >= 0) {

                String shlib = properties.getProperty("shlib");
                String serverstore = properties.getProperty("serverstore");
                if (File.separatorChar == '\\') {
                    shlib = FileUtils.normalizeSeparator(shlib);
                    serverstore = FileUtils.normalizeSeparator(serverstore);
                }
                
                ObjLineProperties loadModules = new ObjLineProperties();
                loadModules.put("shlib", shlib);
                // funcs and fn fall back to the connector's three function names when the caller
                // sets none.
                loadModules.put("funcs", properties.getProperty("funcs", "jruninit,jrunfilter,jrunservice"));
                // load-modules at +1 and the jruninit Init at +2 keep the module load ahead of the
                // call to its init function.
                m_data.insertElementAt("Init fn=\"load-modules\" "+loadModules.toString(), lastInitLineNum+1);
                
                ObjLineProperties jrunInit = new ObjLineProperties();
                jrunInit.put("fn",properties.getProperty("fn", "jruninit"));
                jrunInit.put("serverstore", serverstore);
                jrunInit.put("bootstrap", properties.getProperty("bootstrap"));
                jrunInit.put("verbose", properties.getProperty("verbose"));
                jrunInit.put("apialloc", properties.getProperty("apialloc"));
                jrunInit.put("ssl", properties.getProperty("ssl"));
                jrunInit.put("ignoresuffixmap", properties.getProperty("ignoresuffixmap"));

                m_data.insertElementAt("Init " + jrunInit.toString(), lastInitLineNum+2);
                
                dataChanged = true;
            }            
        }
        
        // Temporarily disable servlet mapping if JRun related
        if (servletMappingLine.length() > 0) {
            int i = m_data.indexOf(servletMappingLine);
            
            if (i >= 0) {
                String comment = (String)m_data.elementAt(i);
                // Prefixing JRUN_COMMENT disables the line; readFile strips the same prefix inside
                // the default object, so a later remove restores it.
                m_data.setElementAt(JRUN_COMMENT + comment, i);
                
                dataChanged = true;
            }
        }

        // No anchor found means nothing changed, and the file is left untouched.
        if (dataChanged) {
            writeFile();
            CIUtil.logDebug(RB.getString(this, "CI.AddConfig", m_wsType, m_confFile));
        }
    }
    /** Find JRun specific lines in config file (if there are any) and
      * store them.
      * @return True when the config file already contains a complete JRun config. 
      */
    public boolean readFile() throws IOException {
        boolean jrunConfigured = false;
        CIUtil.logDebug(RB.getString(this, "CI.ParseConfig", m_wsType, m_confFile));

        BufferedReader reader = new BufferedReader(new FileReader(m_confFile));
        String line = null;

        try {
            while ((line=reader.readLine()) != null) {
                if (line.startsWith("Init")) {
                    ObjLineProperties props = new ObjLineProperties();
                    // substring(4) drops the Init keyword, leaving the key=value pairs for
                    // ObjLineProperties.
                    props.fromString(line.substring(4, line.length()));
                    // first the jruninit function call
                    if (props.getProperty("fn", "").equals("load-modules")) {
                        String funcs = props.getProperty("funcs");
                        if (funcs != null && funcs.indexOf("jruninit") >= 0) {
                            jrunConfigured = true;
                            // For a shlib of dir/libjrun_nsapi35.so, getParentFile below yields
                            // dir, which remove hands back to the caller.
                            jrunDir = new File(props.getProperty("shlib"));
                            // get rid of file name part
                            jrunDir = jrunDir.getParentFile();
                            continue; // don't add to data
                        }
                        
                    // next line is jruninit call
                    } else if (props.getProperty("fn", "").equals("jruninit")) {
                        jrunConfigured = true;
                        continue; // don't add to data
                    }

                    // want to insert after last line that contains Init
                    lastInitLine = line;
                    
                    
                } else if (line.trim().startsWith("<")) {
                    String opentag = line.trim();
                    opentag=opentag.substring(1, opentag.length()).trim();
                    // scan for object bounds if these are JRun specific they are removed
                    if (opentag.toLowerCase().startsWith("object")) {
                        // For <Object name="default"> the opentag is Object name="default">;
                        // substring(6, length-1) gives name="default", which splits on = into name
                        // and "default", and the quotes are then stripped to default.
                        StringTokenizer st=new StringTokenizer(opentag.substring(6,opentag.length()-1),"=");
                        st.nextToken();
                        String name=st.nextToken().trim();
                        // remove any quotes surrounding name
                        if (name.startsWith("\"") && name.endsWith("\"")) {
                            name=name.substring(1, name.length()-1);
                        }
                        
                        // keep the line unless it's a jrun object
                        if (!name.equals("jrun")) {
                            // The jrun object's opening tag is dropped along with its body.
                            m_data.addElement(line);
                        }
                        
                        // read until end of object
                        while ((line = reader.readLine()) != null &&
                                line.toLowerCase().indexOf("</object>")<0) { 

                            // Every line inside an object is trimmed here, so the rewritten file
                            // loses that indentation and the anchor strings match m_data entries
                            // exactly.
                            line = line.trim();
                            // need to remove any directives JRun added to default object.
                            if (name.equals("default")) {
                                // remember the opening line of the default object
                                if (defaultObjectLine.length() == 0) {
                                    // When the first body line is read, the last stored element is
                                    // this object's opening tag, added just above; an empty
                                    // default object leaves this anchor unset.
                                    defaultObjectLine = (String)m_data.lastElement();
                                }                                                      
                                
                                // remove JRun comment, if present
                                if (line.startsWith(JRUN_COMMENT)) {
                                    line = line.substring(JRUN_COMMENT.length(), line.length());
                                }
                                
                                // search for and isolate existing jrun related directives
                                if (line.toLowerCase().startsWith("nametrans")) {
                                    if (line.indexOf(" ") >= 0) {
                                        ObjLineProperties defLine =  new ObjLineProperties();
                                        // Parsing starts at the first space, skipping the
                                        // NameTrans keyword.
                                        defLine.fromString(line.substring(line.indexOf(" "), line.length()));
                                        if (defLine.getProperty("name", "").equals("jrun")) {
                                            jrunConfigured = true;
                                            continue;
                                        }
                                        else if (defLine.getProperty("fn", "").equals("pfx2dir") &&
                                                 defLine.getProperty("from", "").indexOf("servlet") >= 0) {
                                            // A pfx2dir mapping whose from value contains servlet
                                            // is kept, but it is remembered so that insert can
                                            // comment it out.
                                            servletMappingLine = line;
                                        }
                                        else if (defLine.getProperty("fn", "").equals("jrunfilter")) {
                                            jrunConfigured = true;                                            
                                            continue;
                                        }
                                    }
                                } else if (line.toLowerCase().startsWith("pathcheck")) {
                                    // Only PathCheck and ObjectType lines of the default object
                                    // serve as anchors, and the last one seen wins.
                                    lastPathCheckLine = line;
                                } else if (line.toLowerCase().startsWith("objecttype")) {
                                    ObjLineProperties props = new ObjLineProperties();
                                    // 10 here and 6 below are the lengths of ObjectType and
                                    // Service, leaving only the key=value pairs.
                                    props.fromString(line.substring(10, line.length()));
                                    if (props.getProperty("fn", "").equals("type-by-exp") &&
                                        props.getProperty("type", "").indexOf("jrun-internal") >= 0) {
                                        jrunConfigured = true;
                                        continue;
                                    }
                                    
                                    lastObjectTypeLine = line;    
                                } else if (line.toLowerCase().startsWith("service")) {
                                    ObjLineProperties props = new ObjLineProperties();
                                    props.fromString(line.substring(6, line.length()));
                                    if (props.getProperty("fn", "").equals("jrunservice")) {
                                        jrunConfigured = true;
                                        continue;
                                    }
                                }                                                                    
                            } else if (name.equals("jrun")) {
                                // Body lines of the jrun object are all dropped.
                                jrunConfigured = true;
                                continue;
                            }

                            // add other lines to data
                            m_data.addElement(line);
                        }

                        // reached end of object section, if it was the jrun specific object we dont save closing line
                        if (line.toLowerCase().startsWith("</object>") && name.equals("jrun")) {
                            // After the inner loop, line holds the closing tag; for the jrun
                            // object it is skipped, otherwise it falls through and is stored
                            // below.
                            continue;
                        }
                    }
                }

                // all lines in file that are not skipped get added to data
                m_data.addElement(line);
            }            
        }    
        catch (IndexOutOfBoundsException e){
            // String index errors from the fixed-offset substrings above are traced with the
            // offending line and rethrown to the caller.
            if (Trace.ci && line != null) {
                Trace.trace("parse error in line: " + line);
            }
            throw e;
        }
        finally {
            try {
                // Close failures are only logged, so they neither hide the result nor replace an
                // exception already in flight.
                reader.close();
            }
            catch (IOException io) {
                CIUtil.logDebug(io.getMessage());
            }
        }

        return jrunConfigured;
    }

    
    private void writeFile() throws IOException {
        // FileWriter truncates the file first; its content is rebuilt purely from m_data, one
        // println per entry using the platform line separator.
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(m_confFile)));
        for(int i=0; i< m_data.size(); i++) {
            out.println((String)m_data.elementAt(i));
        }
        out.close();
        // PrintWriter keeps its write errors to itself, e.g. a full disk.
        if (out.checkError()) {
            throw new IOException(RB.getString(this, "ConnectorInstaller.CommitFileErr", m_confFile));
        }
        CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.WriteFile", m_confFile));
    }
}
