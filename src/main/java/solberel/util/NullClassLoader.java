/*
 * Class loader that finds nothing: each loadClass and findClass override throws
 * ClassNotFoundException without consulting a parent, getResource gives null and getResources an
 * empty enumeration. One shared instance comes from getNullClassLoader, and the protected
 * constructor limits creation to this package and subclasses.
 */
package solberel.util;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * a null classloader, which stops any further delegations
 *
 */
public class NullClassLoader extends java.lang.ClassLoader {

    private static final ClassLoader nullClassLoader = new NullClassLoader();

    public static ClassLoader getNullClassLoader() {
        return nullClassLoader;
    }

    protected URL findResource(String name) {
        return null;
    }

    protected Enumeration findResources(String name)
        throws IOException {
        return null;
    }

    public URL getResource(String name) {
        return null;
    }

    /**
     * Returns an empty enumeration rather than null, so callers can loop over it without a check.
     */
    public Enumeration getResources(String name) {
        return new Vector().elements();
    }

    protected Class findClass(String name)
        throws ClassNotFoundException {
        throw new ClassNotFoundException(name);
    }

    protected synchronized Class loadClass(String name, boolean resolve)
        throws ClassNotFoundException {
        throw new ClassNotFoundException(name);
    }

    public Class loadClass(String name)
        throws ClassNotFoundException {
        throw new ClassNotFoundException(name);
    }

    protected NullClassLoader() {
    }
}
