/*
 * Builds exception messages from a template filled in with the exception's public field values.
 * The template is the "message" string looked up for the exception's class, and
 * getExceptionProperties turns each public field into a name-value pair used to expand it. The
 * static getMessage accepts any object, so other exception types can reuse it.
 */
package solberel.util;

import java.lang.reflect.Field;
import java.util.Properties;

public class ReflectionMessageException extends Exception {

    public ReflectionMessageException() {
        super();
    }

    public String getMessage() {
        return getMessage(this);
    }

    public static String getMessage(Object exception) {
        String template = getMessageString(exception.getClass());
        Properties p = getExceptionProperties(exception);
        return PropertiesUtil.expandDynamicVariables(template, null, p);
    }

    public static String getMessageString(Class exceptionClass) {
        String resource = exceptionClass.getName();
        // Keeps the simple class name and turns nested-class separators into dots: a.b.Outer$Inner
        // becomes "Outer.Inner".
        resource = resource.substring(resource.lastIndexOf('.') + 1);
        resource = resource.replace('$', '.');
        RB rb = new RB(exceptionClass, resource);
        return rb.getString("message");
    }

    private static Properties getExceptionProperties(Object exception) {
        Properties properties = new Properties();
        // getFields returns public fields only, inherited ones included.
        Field[] fields = exception.getClass().getFields();
        for (int i = 0; i < fields.length; i++) {
            final Field field = fields[i];
            String name = field.getName();
            String value = null;
            try {
                Object o = field.get(exception);
                // Throwable fields contribute their message; null fields and messages become the
                // literal text "null".
                if (o instanceof Throwable) {
                    value = String.valueOf(((Throwable) o).getMessage());
                } else if (o != null) {
                    value = o.toString();
                } else {
                    value = "null";
                }
            } catch (IllegalAccessException e) {
                // An access failure is rethrown as an Error, with the original exception available
                // from getRootCause.
                throw new IllegalAccessError() {
                    public Throwable getRootCause() {
                        return e;
                    }
                };
            }
            properties.put(name, value);
        }
        return properties;
    }
}
