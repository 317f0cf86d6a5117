/*
 * Percent-encodes a string one character at a time. Depending on mode, each character is tested
 * against the reserved set and then the disallowed set, and otherwise against space, '%' and '#'.
 * A match is replaced by the escape at the same index in the paired array, and anything else is
 * copied.
 */
package solberel.util;

public class StringURIUtil {

    /* ------------------------------------------------------------------
     * private variables
     * ------------------------------------------------------------------ */
    private final static String mEscaping = " %#";
    private final static String[] mEscapes = {"%20","%25","%23"};

    private final static String mReserved = ";/?:@&=+$,";
    private final static String[] mReservedEsc = 
        { "%3B","%2F","%3F","%3A","%40","%26","%3D","%2B","%24" ,"%2C"};

    private final static String mDisallowed = "<>#\"{}|\\^[]`";
    private final static String[] mDisallowedEsc =
        { "%3C", "%3E", "%23", "%22", "%7B", "%7D", "%7C", "%5C", "%5E",
          "%5B", "%5D", "%60"};
    
    // Mode Flags

    public final static int DEFAULT = 0x01;
    /**
     * Reserved escaping applies only when mode equals RESERVED or ALL, and disallowed escaping
     * only when it equals DISALLOWED or ALL; any other value behaves like DEFAULT.
     */
    public final static int RESERVED = 0x02;
    public final static int DISALLOWED = 0x04;
    public final static int ALL = 0x08;
    
    public static String URIEncode(String stringToEncode ) {
        return URIEncode(stringToEncode, DEFAULT);
    }

    public static String URIEncode(String stringToEncode, int mode ) {
        // Consider using a StringBuffer
        String result = "";  
        int indexOf = 0;

        // With RESERVED, "a b/c" gives 'a', then "%20" from the default set, then "%2F" from the
        // reserved set, then 'c'. A null input throws NullPointerException.
        for (int i = 0; i < stringToEncode.length(); i++) {
            // first check reserved characters
            if ( (mode == RESERVED || mode == ALL) && (indexOf = mReserved.indexOf(stringToEncode.charAt(i))) != -1) {
                result += mReservedEsc[indexOf];

                // then disallowed
            } else if ( (mode == DISALLOWED || mode == ALL) && (indexOf = mDisallowed.indexOf(stringToEncode.charAt(i))) != -1) {

                result += mDisallowedEsc[indexOf];
                
                // then default
            } else {
                // check each escaping
                if ( (indexOf = mEscaping.indexOf(stringToEncode.charAt(i)))!= -1)
                    result += mEscapes[indexOf];
                else result += stringToEncode.charAt(i);
                
            }
        }
        
        return result;
    }
    
}
