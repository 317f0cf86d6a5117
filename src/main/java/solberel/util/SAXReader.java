/*
 * SAX 1 handler that builds a DocumentElement tree from parse events. The elements vector holds
 * the open elements by depth: startElement inserts the new element at index level-1 and attaches
 * it to the one at level-2, characters appends text to the element at level-1, and endElement
 * trims that text and steps level back. Warnings and errors are collected for the caller, fatal
 * errors end the parse, and entity resolution goes to an XMLReader.
 */
package solberel.util;

import java.util.Properties;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/* ====================================================================
 * Simple implementation of sax parser. Supports getting warnings, errors,
 * and built-in jar entityresolver for validation.
 ==================================================================== */

public class SAXReader extends HandlerBase {

    /* ------------------------------------------------------------------
     * variables
     * ------------------------------------------------------------------ */
    Vector elements = new Vector();
    /**
     * Depth of the current element; 0 outside the root.
     */
    int level = 0;
    Vector warnings = new Vector();
    Vector errors = new Vector();
    Properties initProps;
    XMLReader entityResolver = new XMLReader();


    /* ------------------------------------------------------------------
     * constructors
     * ------------------------------------------------------------------ */

    public SAXReader() {
        
    }

    public SAXReader(Properties props) {
        initProps = props;
    }

    /* ------------------------------------------------------------------
     * Handler methods
     * ------------------------------------------------------------------ */

    public void startElement(String name, AttributeList attrs) {
        DocumentElement element;
        DocumentElement parent;

        level++;

        element = new DocumentElement(name, null);

        // insertElementAt shifts closed siblings up instead of replacing them, so indexes 0 to
        // level-1 hold the open path while older elements pile up after it; the root stays at
        // index 0 because every later insert lands at 1 or above.
        elements.insertElementAt(element, level-1);
        if (level > 1) {
            parent = (DocumentElement) elements.elementAt(level-2);
            parent.addElement(element);
        }

        // Each attribute becomes a child DocumentElement carrying its name, value and type, with
        // its parent set to the new element.
        for (int i = 0; i < attrs.getLength(); i++) {
            DocumentElement e = new DocumentElement(attrs.getName(i),
                                                    attrs.getValue(i),
                                                    attrs.getType(i));
            e.setParent(element);
            element.addElement(e);
        }

    }

    public void characters(char[] ch, int start, int length) {
        DocumentElement element;
        String value;
        String previousValue;

        value = new String(ch, start, length);
        // Text can arrive in several chunks, so each one is appended to what the element already
        // holds.
        if (value.length() > 0) {
            element = (DocumentElement) elements.elementAt(level-1);

            previousValue = element.getValue();
            if (previousValue == null) {
                element.setValue(value);
            }
            else {
                element.setValue(previousValue + value);
            }
        }
    }

    public void endElement(String name) {
        DocumentElement element;
        String value;

        element = (DocumentElement) elements.elementAt(level-1);

        value = element.getValue();
        // Trimming waits for the end tag, after all chunks are joined; an element with no text
        // keeps a null value.
        if (value != null) {
            element.setValue(value.trim());
        }
        level--;
    }

    public void warning(SAXParseException ex) {
        warnings.addElement(ex);
    }

    public void error(SAXParseException ex) {
        errors.addElement(ex);
    }   

    /**
     * Rethrowing stops the parse, whereas warnings and errors are only recorded.
     */
    public void fatalError(SAXParseException ex) throws SAXException {
        throw(ex);
    }

    /* ------------------------------------------------------------------
     * other methods
     * ------------------------------------------------------------------ */

    public InputSource resolveEntity(String publicId , String systemId )
        throws SAXException {
        return(entityResolver.resolveEntity(publicId, systemId));
    }

    public Vector getWarnings() {
        return(warnings);
    }

    public Vector getErrors() {
        return(errors);
    }

    public Vector getElements() {
        return(elements);
    }
}
