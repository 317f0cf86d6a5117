/*
 * Parses the arguments of an NES directive line into name/value pairs and writes them back.
 * fromString fills these properties, and toString makes a line from them again.
 */
package solberel.connectorinstaller;

import java.util.Enumeration;

import solberel.util.OrderedProperties;

/**
 * The arguments of an NES configuration directive, such as
 * <code>fn="load-modules" shlib="/x/lib.so"</code>, in their order.
 */
class ObjLineProperties extends OrderedProperties {

    /**
     * Reads name=value pairs; values may be quoted or not. Words without '=' are skipped.
     */
    void fromString(String line) {
        int i = 0;
        int len = line.length();
        while (i < len) {
            while (i < len && Character.isWhitespace(line.charAt(i))) {
                i++;
            }
            int start = i;
            while (i < len && line.charAt(i) != '=' && !Character.isWhitespace(line.charAt(i))) {
                i++;
            }
            // A word that ends without '=' is dropped. i already sits past it, so the outer loop
            // goes on with the next word.
            if (i >= len || line.charAt(i) != '=') {
                continue;
            }
            String name = line.substring(start, i++);
            int end;
            if (i < len && line.charAt(i) == '"') {
                // The value runs from after the opening quote to the next quote, or to the end of
                // the line if no quote closes it. Setting i = end + 1 then steps past the closing
                // quote. For fn="load-modules" this puts fn with the value load-modules.
                end = line.indexOf('"', ++i);
                if (end < 0) {
                    end = len;
                }
                put(name, line.substring(i, end));
                i = end + 1;
            }
            else {
                // An unquoted value ends at the next whitespace, so shlib=/x/lib.so gives
                // /x/lib.so.
                end = i;
                while (end < len && !Character.isWhitespace(line.charAt(end))) {
                    end++;
                }
                put(name, line.substring(i, end));
                i = end;
            }
        }
    }

    /**
     * @return the pairs as name="value", separated by spaces
     */
    public synchronized String toString() {
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Every value is written in quotes, so a value that was read unquoted comes back
            // quoted.
            sb.append(name).append("=\"").append(getProperty(name)).append('"');
        }
        return sb.toString();
    }
}
