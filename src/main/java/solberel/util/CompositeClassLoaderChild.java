package solberel.util;

import java.net.URL;

/**
 * A child of a CompositeClassLoader; URLs added to it go to the composite parent.
 */
public class CompositeClassLoaderChild extends JRunURLClassLoader {

    private CompositeClassLoader compParent;

    CompositeClassLoaderChild(CompositeClassLoader parent) {
        super(new URL[0], parent);
        compParent = parent;
    }


    public CompositeClassLoader getCompositeClassLoader() {
        return compParent;
    }

    /**
     * URLs are added to the composite parent, not to this child, so every child shares them.
     */
    public void addURLs(URL[] urls) {
		compParent.addRegularURLs(urls);
    }

}
