package solberel.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The server's URL class loader; subclasses add URLs through addURL.
 */
public class JRunURLClassLoader extends URLClassLoader {

    public JRunURLClassLoader(URL[] urls, ClassLoader parent) {
        // Lookup follows URLClassLoader, so the parent is asked first.
        super(urls, parent);
    }
}
