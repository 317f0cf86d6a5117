package solberel.util;

import java.net.URL;

import solberel.logger.Logger;

/**
 * A class loader that collects URLs added through it or through the
 * CompositeClassLoaderChild instances it creates.
 */
public class CompositeClassLoader extends JRunURLClassLoader {

    private Logger logger;

    /**
     * Starts with no URLs; all URLs arrive through addURLs or addRegularURLs.
     */
    public CompositeClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
    }

    /*
     * Creates a new instance of CompositeClassLoader that has the same ClassLoader parent as the
     * classloader that is being called.
     */
    public CompositeClassLoader create() {
        return new CompositeClassLoader(getParent());
    }

    /**
     * Create a CompositeClassLoaderChild instance that has the passed in set of URLs as classpath URLs.  These
     * URLs will be appended to the classloader that called the addURLs() call.
     */
    public synchronized CompositeClassLoaderChild addURLs(URL[] urls) {
        // URLs go to this loader, and the returned child delegates to it as its parent.
        addRegularURLs(urls);
        return new CompositeClassLoaderChild(this);
    }

    /**
     * A null array is ignored; individual URLs are passed to addURL as they are.
     */
    public synchronized void addRegularURLs(URL[] urls) {
		if (urls != null) {
            for (int i = 0; i < urls.length; i++) {
			    addURL(urls[i]);
            }
        }
    }
}
