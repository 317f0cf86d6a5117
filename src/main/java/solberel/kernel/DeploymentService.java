package solberel.kernel;

import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import solberel.util.RB;
import solberel.util.SAXReader;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;

/**
 * Abstract DeploymentService to extend to implement a DeploymentService
 * for other Services.
 */
public abstract class DeploymentService extends ServiceAdapter
	implements DeploymentServiceMBean 
{
    /**
     * Url to deployment descriptor file.
     */
    private URL url;

    public DeploymentService() {
    }

    public URL getURL() {
        return url;
    }

    public void setURL(URL url) {
        this.url = url;
    }

    // implement ServiceAdapter
    public void start() throws Exception {
        // Each start reads the descriptor again and deploys from it.
        loadServices();
    }

    /**
     * Loads the deployment descriptor file and deploys any services
     * that have been defined.
     *
     * @see solberel.kernel.DeploymentServiceMBean#loadServices
     */
    public void loadServices() throws Exception {
        // With no URL, loading fails with a NullPointerException that carries a localized message,
        // before any parsing starts.
        if (url != null) {
            Vector elements = parseDescriptorURL();
            deployServices(elements);
        }
        else {
            throw new NullPointerException(RB.getString(this,
                         "DeploymentService.NoDescriptor"));
        }
    }

    /**
     * Process the descriptor file and deploy each service found.
     *
     * @param elements  a Vector of DocumentElements
     */
    public abstract void deployServices(Vector elements) throws Exception;

    /**
     * Parses the descriptor URL with SAXReader to get a vector
     * of DocumentElements.
     *
     * @returns a vector of DocumentElements
     */
    protected Vector parseDescriptorURL()
        throws Exception
    {
        SAXReader handler = new SAXReader();

        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        SAXParser sax = saxFactory.newSAXParser();

        // Uses the SAX1 Parser from the JAXP parser. SAXReader handles document events, errors and
        // entity resolution, and collects the elements.
        Parser parser = sax.getParser();
        parser.setDocumentHandler(handler);
        parser.setErrorHandler(handler);
        parser.setEntityResolver(handler);
        InputStream in = url.openStream();
        // The stream is closed in finally even when parsing throws.
        try {
            parser.parse(new InputSource(in));
        }
        finally {
            in.close();
        }

        return handler.getElements();
    }

}
