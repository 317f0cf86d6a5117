package solberel.util;

import java.util.ArrayList;

/**
 * Class helpers.
 */
public class ClassUtil {

    /**
     * Returns the interfaces implemented by c and its superclasses, each once, walking up to
     * (but not including) stopAt.
     */
    public static Class[] getAllClassInterfacesUpTo(Class c, Class stopAt) {
        ArrayList list = new ArrayList();
        // A null or unrelated stopAt walks up to Object. Interfaces extended by interfaces are not
        // added.
        for (; c != null && c != stopAt; c = c.getSuperclass()) {
            Class[] interfaces = c.getInterfaces();
            for (int i = 0; i < interfaces.length; i++) {
                // Keeps first-seen order, a subclass's interfaces before its superclass's.
                if (!list.contains(interfaces[i])) {
                    list.add(interfaces[i]);
                }
            }
        }
        return (Class[]) list.toArray(new Class[list.size()]);
    }
}
