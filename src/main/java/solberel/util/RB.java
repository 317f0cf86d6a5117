package solberel.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Resource bundle access. Each package keeps its messages in a <code>resource.properties</code>
 * file; a message may take <code>{0}</code>-style arguments. The bundle of a call is found from
 * the package of the class (or of the class of the object) that is given; when the key is not
 * there, the packages of the superclasses are searched in turn. A missing key gives the key itself.
 */
public class RB {

    private static final Hashtable bundles = new Hashtable();

    private final Properties props;

    /**
     * Opens a bundle by its path, e.g. "solberel/kernel/resource".
     */
    public RB(String bundlePath) {
        this(RB.class.getClassLoader(), bundlePath);
    }

    /**
     * Opens the bundle called resourceName in the package of the context (a class or an object).
     */
    public RB(Object context, String resourceName) {
        this(classOf(context).getClassLoader(), packagePath(classOf(context)) + resourceName);
    }

    private RB(ClassLoader loader, String bundlePath) {
        props = load(loader, bundlePath);
    }

    public String getString(String key) {
        String s = props.getProperty(key);
        return s == null ? key : s;
    }

    /**
     * Gets the message for key from the bundle of the context's package (or of a superclass's
     * package), formatted with the arguments.
     */
    public static String getString(Object context, String key, Object... args) {
        String s = null;
        // Stops at the first class whose package bundle has the key; each class's own loader is
        // used.
        for (Class c = classOf(context); c != null && s == null; c = c.getSuperclass()) {
            s = load(c.getClassLoader(), packagePath(c) + "resource").getProperty(key);
        }
        if (s == null) {
            return key;
        }
        // Without arguments the text is returned as is, so quotes and braces in it are not
        // processed by MessageFormat.
        return args.length == 0 ? s : MessageFormat.format(s, args);
    }

    private static Class classOf(Object context) {
        // A Class is used as it is, and any other object by its class, so a null context throws.
        return context instanceof Class ? (Class) context : context.getClass();
    }

    private static String packagePath(Class c) {
        String name = c.getName();
        // solberel.util.RB gives "solberel/util/"; a class in the default package gives "".
        return name.substring(0, name.lastIndexOf('.') + 1).replace('.', '/');
    }

    private static Properties load(ClassLoader loader, String bundlePath) {
        // Cached per path and per loader, so the same path seen through two loaders is kept apart.
        // Entries are never evicted.
        String key = bundlePath + "@" + System.identityHashCode(loader);
        Properties p = (Properties) bundles.get(key);
        if (p == null) {
            p = new Properties();
            if (loader == null) {
                // A class from the bootstrap loader has no loader; the system loader is used
                // instead.
                loader = ClassLoader.getSystemClassLoader();
            }
            // A missing file is cached as empty, so every key then answers with itself and the
            // file is not looked for again.
            InputStream in = loader.getResourceAsStream(bundlePath + ".properties");
            if (in != null) {
                try {
                    p.load(in);
                    in.close();
                } catch (IOException e) {
                    // an unreadable bundle answers with the keys
                }
            }
            bundles.put(key, p);
        }
        return p;
    }
}
