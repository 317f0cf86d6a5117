/*
 * SAX handler that routes element events by reflection to per-element methods on a wrapped
 * handler, and passes every other callback to it unchanged. For each element, the wrapped
 * handler's class is searched for a public method named after the element plus "Start" that takes
 * an AttributeList, or plus "End" with no arguments. If there is none, the wrapped handler's plain
 * startElement or endElement gets the event.
 */
package solberel.util;

import java.lang.reflect.Method;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SAXReflectionHandler extends HandlerBase {
    private HandlerBase impl;

    public SAXReflectionHandler(HandlerBase impl) {
        this.impl = impl;
    }

    public void startElement(String name, AttributeList list)
        throws SAXException {
        Method m;

        try {
            // getMethod finds only public methods, inherited ones included; "ejb-jar" is looked up
            // as ejb_jarStart.
            m = impl.getClass().getMethod(getMethodName(name) + "Start",
                                          new Class[] { AttributeList.class });
            invoke(m, new Object[] { list });
        }
        catch (NoSuchMethodException nsme) {
            impl.startElement(name, list);
        }
    }


    public void characters(char[] buf, int offset, int length)
        throws SAXException {
        impl.characters(buf, offset, length);
    }


    public void endElement(String name)
        throws SAXException {
        Method m;

        try {
            // A null parameter array selects the no-argument method, such as ejb_jarEnd().
            m = impl.getClass().getMethod(getMethodName(name) + "End", null);
            invoke(m, null);
        }
        catch (NoSuchMethodException nsme) {
            impl.endElement(name);
        }
    }


    public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException {
        return(impl.resolveEntity(publicId, systemId));
    }

    public void notationDecl(String name, String publicId, String systemId) {
        impl.notationDecl(name, publicId, systemId);
    }

    public void unparsedEntityDecl(String name, String publicId,
                                   String systemId, String notationName) {
        impl.unparsedEntityDecl(name, publicId, systemId, notationName);
    }

    public void setDocumentLocator (Locator locator) {
        impl.setDocumentLocator(locator);
    }

    public void startDocument () throws SAXException {
        impl.startDocument();
    }

    public void endDocument () throws SAXException {
        impl.endDocument();
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException {
        impl.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data)
        throws SAXException {
        impl.processingInstruction(target, data);
    }

    public void warning(SAXParseException ex) throws SAXException {
        impl.warning(ex);
    }



    public void error(SAXParseException ex) throws SAXException {
        impl.error(ex);
    }

    public void fatalError(SAXParseException ex) throws SAXException {
        impl.fatalError(ex);
    }

    /**
     * Turns '.', ':' and '-', which cannot appear in Java method names, into '_': "ns:item.list"
     * becomes "ns_item_list".
     */
    protected String getMethodName(String name) {
        name = name.replace('.', '_');
        name = name.replace(':', '_');
        name = name.replace('-', '_');
        return(name);
    }

    /**
     * Any failure, including an exception thrown by the target method or denied access, is
     * rethrown wrapped in a SAXException, the checked type these callbacks declare.
     */
    protected void invoke(Method m, Object[] args)
        throws SAXException {
        try {
            m.invoke(impl, args);
        }
        catch (Exception e) {
            throw(new SAXException(e));
        }
    }

}
