package solberel.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import solberel.logger.Logger;
import solberel.util.metadata.JRunDtdMappingsMetaData;
import solberel.util.metadata.LocalDtdMappingMetaData;

import org.w3c.dom.Document;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XMLReader uses a document builder to parse an XML document to
 * generate a document tree.
 */
public class XMLReader extends HandlerBase {
    /** whether parse warnings are logged **/
    private boolean logWarnings;

    /** whether parse errors are logged **/
    private boolean logErrors;

    /** the logger is optional */
    private Logger logger;

    /** name of the file being parsed. Used for log messages **/
    private String parsingName;

    /**
     * Jrun/Contrib descriptor mapping file
     * pointing the DTDs to their local pairs.
     */
    private static JRunDtdMappingsMetaData jrunDtdMappingsMetaData;

    /**
     * Constructor.
     * @param logWarnings whether to log warnings
     * @param logErrors whether to log errors
     * @param logger the logger to log warning messages
     */
    public XMLReader(boolean logWarnings, boolean logErrors,
                Logger logger) {

        // Public instances always load user DTD mappings.
        this(logWarnings, logErrors, logger, true);
    }

    /**
     * Constructor.
     * @param logWarnings whether to log warnings
     * @param logErrors whether to log errors
     * @param logger the logger to log warning messages
     * @param loadUserDtds whether to load the user dtd mappings
     */
    private XMLReader(boolean logWarnings,
                      boolean logErrors,
                      Logger logger,
                      boolean loadUserDtds) {

        this.logWarnings = logWarnings;
        this.logErrors = logErrors;
        this.logger = logger;

        if (loadUserDtds) {
            // Loaded once per JVM: the static holder is checked first, so later instances reuse
            // the first result.
            loadUserDtdMappings();
        }
    }

    public XMLReader() {
	this(true, true, null);
    }

    public Document parse(URL url)
	throws IOException, SAXException, ParserConfigurationException {

	parsingName = url.toString();
	return parse(url.openStream());
    }

    protected Document parse(InputStream in)
	throws IOException, SAXException, ParserConfigurationException {

	DocumentBuilderFactory docBuilderFactory =
	    DocumentBuilderFactory.newInstance();
	// Validation is on, so documents are checked against the DTD supplied by resolveEntity.
	docBuilderFactory.setValidating(true);
	DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
	// The reader serves as its own entity resolver and error handler, so DTDs are looked up
	// locally and warnings and errors go to the log.
	docBuilder.setEntityResolver(this);
	docBuilder.setErrorHandler(this);
	return docBuilder.parse(in);
    }

    /** Show a parsing warning. */
    public void warning(SAXParseException saxParseException) {

        if (logWarnings) {
            String message = RB.getString
                (this, "XMLReader.ParseWarning",
                 parsingName,
                 saxParseException.getMessage(),
                 Integer.toString(saxParseException.getLineNumber()),
                 Integer.toString(saxParseException.getColumnNumber())
                 );
            if (logger == null) {
                System.err.println(message);
            }
            else {
                logger.logWarning(message);
            }
        }

    }

    /** Show a parsing error. */
    public void error(SAXParseException saxParseException) {

        if (logErrors) {
            String message = RB.getString
                (this, "XMLReader.ParseError",
                 parsingName,
                 saxParseException.getMessage(),
                 Integer.toString(saxParseException.getLineNumber()),
                 Integer.toString(saxParseException.getColumnNumber())
                 );
            if (logger == null) {
                System.err.println(message);
            }
            else {
                logger.logError(message);
            }
        }
    }

    /** Treat fatal parsing errors as a SAXException */
    public void fatalError(SAXParseException ex) throws SAXException {

        // Rethrowing stops the parse at the first fatal error instead of logging it.
        throw ex;
    }

    /** Known DTD public ids mapped to local resources. */
    private static Map dtds = new HashMap ();
    static {

	// Built-in public id mappings, consulted when the user mappings have no entry.
	dtds.put(	"-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN",
			"javax/servlet/resources/web-app_2_2.dtd");
	dtds.put(	"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN",
			"javax/servlet/resources/web-app_2_3.dtd");

	// EJB
	dtds.put(	"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN",
			"META-INF/ejb-jar_1_1.dtd");
	dtds.put(	"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN",
			"META-INF/ejb-jar_2_0.dtd");

	// J2EE
	dtds.put(	"-//Sun Microsystems, Inc.//DTD J2EE Application 1.2//EN",
			"META-INF/application_1_2.dtd");
	dtds.put(	"-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN",
			"META-INF/application_1_3.dtd");
	dtds.put(	"-//Sun Microsystems, Inc.//DTD J2EE Application Client 1.2//EN",
			"META-INF/application-client_1_2.dtd");
	dtds.put(	"-//Sun Microsystems, Inc.//DTD J2EE Application Client 1.3//EN",
			"META-INF/application-client_1_3.dtd");
	dtds.put(	"-//Sun Microsystems, Inc.//DTD Connector 1.0//EN",
			"META-INF/connector_1_0.dtd");

	// TLD
	dtds.put(	"-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.1//EN",
			"javax/servlet/jsp/resources/web-jsptaglibrary_1_1.dtd");
	dtds.put(	"-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.2//EN",
			"javax/servlet/jsp/resources/web-jsptaglibrary_1_2.dtd");

	// ContribDeployment & Co
	dtds.put(	"-//Macromedia, Inc.//DTD jrun-application-client 4.0//EN",
			"META-INF/jrun-application-client.dtd");
	dtds.put(	"-//Macromedia, Inc.//DTD jrun-ejb-jar 4.0//EN",
			"META-INF/jrun-ejb-jar.dtd");
	dtds.put(	"-//Macromedia, Inc.//DTD jrun-jms 4.0//EN",
			"META-INF/jrun-jms.dtd");
	dtds.put(	"-//Macromedia, Inc.//DTD jrun-connectionfactory 4.0//EN",
			"META-INF/jrun-ra.dtd");
	dtds.put(	"-//Macromedia, Inc.//DTD jrun-resources 4.0//EN",
			"META-INF/jrun-resources.dtd");
	dtds.put(	"-//Macromedia, Inc.//DTD jrun-server 4.0//EN",
			"META-INF/jrun-server.dtd");
	dtds.put(	"-//Macromedia, Inc.//DTD jrun-users 4.0//EN",
			"META-INF/jrun-users.dtd");
	dtds.put(	"-//Macromedia, Inc.//DTD jrun-dtd-mappings 4.0//EN",
			"META-INF/jrun-dtd-mappings.dtd");
	dtds.put(	"-//Macromedia, Inc.//DTD servers 4.0//EN",
			"META-INF/servers.dtd");
	dtds.put(	"-//Macromedia, Inc.//DTD jrun-web 4.0//EN",
			"META-INF/jrun-web.dtd");

    }

    /**
     * Loads user provided mappings for descriptors DTDs from <br>
     * <code>${jrun.server.home}/SERVER-INF/jrun-dtd-mappings.xml</code>
     */
    protected void loadUserDtdMappings() {

        if(jrunDtdMappingsMetaData!=null) {
            /* the user mappings have already been loaded */
            return;
        }

        String serverHome = System.getProperty("jrun.server.home");
        if (serverHome != null) {
            // Without the jrun.server.home property nothing is assigned, so each new instance
            // checks again.
            String name = serverHome + "/SERVER-INF/jrun-dtd-mappings.xml";
            InputStream in = null;

            // Assigned before reading, so even a missing or broken mappings file counts as loaded
            // and is not retried.
            jrunDtdMappingsMetaData = new JRunDtdMappingsMetaData();

            try {
                File file = new File(name);
                if (file.exists()) {

                    if (Trace.debug) {
                        Trace.trace(RB.getString(this, "XMLReader.ReadingUserDtd",
                                                 name.replace('\\', '/')));
                    }
                    jrunDtdMappingsMetaData.importXML(file.toURL());
                }
            } catch (Exception ex) {
                if(logger!=null) {
                    logger.logError(ex);
                }
                else {
                    ex.printStackTrace(System.err);
                }

            } finally {
                if (in != null) {
                    try { in.close(); } catch (IOException ioe) { }
                }
            }
        }
    }


    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {

        // Try the public id from the DOCTYPE header first;
        // if it has no mapping, fall back to the file name
        // of the system id under META-INF

        String localDtd = getDtdMapping (publicId);
        if (localDtd == null && systemId != null) {
            // Adding 1 makes a missing slash give 0, which skips the fallback; a system id ending
            // in "/" yields just "META-INF/".
            int slashIndex = systemId.lastIndexOf("/") + 1;
            if (slashIndex > 0) {
                String dtd = systemId.substring(slashIndex);
                localDtd = "META-INF/" + dtd;
            }
        }
        
        InputSource is = null;
        if (localDtd != null) {
            try {
		// Resources are looked up through this class's class loader, so DTDs must be on its class
		// path.
		InputStream dtdStream = getClass().getClassLoader().
		    getResourceAsStream(localDtd);
		if (dtdStream == null) {
            if (Trace.all) {
                Trace.trace("Cannot find local copy of '" + systemId +
                                    "'. Looked for " + localDtd);
            }
		} else {
		    is = new InputSource(dtdStream);
		}
	    } catch (Exception ex) {
		if (Trace.all) {
		    Trace.trace("Cannot find local copy of '" + systemId +
				"'. Looked for " + localDtd);
		}
	    }
        }
        if (is != null) {
            return is;
        }

        // entities without a local copy are not fetched from their source
        return new InputSource(new StringReader(""));
    }
        
    /**
     * Returns a mapping for the given publicId to a local DTD
     * @param publicId
     * @return the localDtd for the xml descriptor identified by <code>publicId</code> or null
     *         if not found
     */
    public static String getDtdMapping(String publicId) {
        String localDtd = null;

        // User mappings override the built-in table for the same public id.
        if(jrunDtdMappingsMetaData!=null) {
            localDtd = jrunDtdMappingsMetaData.getLocalDtd(publicId);
        }
        if(localDtd==null) {
            // here for backwards compatibility
            localDtd = (String) dtds.get(publicId);
        }

        return localDtd;
    }

    public static void addDtdMapping(String publicId, String dtdurl) {
        // Adding to the user mappings works only after they were loaded; the built-in table is
        // updated in any case, and this map is not synchronized.
        if(jrunDtdMappingsMetaData!=null) {
            LocalDtdMappingMetaData localDtdMappingMetaData =
                new LocalDtdMappingMetaData();
            localDtdMappingMetaData.setPublicId(publicId);
            localDtdMappingMetaData.setLocalResource(dtdurl);
            jrunDtdMappingsMetaData.addLocalDtdMapping(localDtdMappingMetaData);
        }

        // here for backwards compatibility
        dtds.put(publicId, dtdurl);
    }
}
