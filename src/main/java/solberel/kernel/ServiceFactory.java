package solberel.kernel;

import java.util.Iterator;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import solberel.logger.LoggerService;
import solberel.util.RB;

/**
 * Configures a newly registered service from its descriptor attributes.
 */
public class ServiceFactory
{
    /**
     * Sets each attribute of attrList on the MBean through the server, in
     * order. Names may start with a lower-case letter; string values are
     * converted to the attribute's type. An unknown attribute is logged and
     * skipped.
     */
    public static void initService(MBeanServer server, ObjectInstance instance,
                                   List attrList)
        throws Exception
    {
        ObjectName objectName = instance.getObjectName();
        // The attribute info is read once and used for every entry in the list.
        MBeanAttributeInfo[] infos = server.getMBeanInfo(objectName).getAttributes();

        Iterator i = attrList.iterator();
        while (i.hasNext()) {
            Attribute attr = (Attribute) i.next();
            // For example, "port" becomes "Port". An empty name throws
            // StringIndexOutOfBoundsException.
            String name = Character.toUpperCase(attr.getName().charAt(0))
                + attr.getName().substring(1);

            MBeanAttributeInfo info = null;
            for (int j = 0; j < infos.length; j++) {
                // Only writable attributes match, so a read-only attribute of that name is
                // reported as unknown.
                if (infos[j].getName().equals(name) && infos[j].isWritable())
                    info = infos[j];
            }
            if (info == null) {
                // The warning goes to the default logger, not to the server's LoggerService.
                LoggerService.createDefaultLogger().logWarning(
                    RB.getString(ServiceFactory.class, "ServiceFactory.UnknownAttribute",
                                 attr.getName(), instance.getClassName()));
                continue;
            }

            Object value = attr.getValue();
            // Values that are not strings, such as instances of a typed attribute, are set as they
            // are.
            if (value instanceof String)
                value = convert((String) value, info.getType());
            server.setAttribute(objectName, new Attribute(name, value));
        }
    }

    /**
     * Converts a descriptor string to an int, long, boolean, String, or an
     * instance of a class with a String constructor.
     */
    private static Object convert(String value, String type) throws Exception {
        // A malformed number throws NumberFormatException, which fails the service in
        // deployServices.
        if (type.equals("int"))
            return Integer.valueOf(value);
        if (type.equals("long"))
            return Long.valueOf(value);
        // Any text other than "true", ignoring case, gives false.
        if (type.equals("boolean"))
            return Boolean.valueOf(value);
        if (type.equals(String.class.getName()))
            return value;
        // Any other type needs a public String constructor and is loaded with Class.forName.
        return Class.forName(type).getConstructor(new Class[] { String.class })
            .newInstance(new Object[] { value });
    }
}
