package solberel.util;

import java.util.Properties;

/**
 * Helpers for properties.
 */
public class PropertiesUtil {

    /**
     * Replaces each <code>{name}</code> in the template by the value of name, taken from
     * overrides first (when not null), then from values. Unknown names are left as they are.
     */
    public static String expandDynamicVariables(String template, Properties overrides, Properties values) {
        if (template == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        while (true) {
            int start = template.indexOf('{', pos);
            // An unclosed '{' ends expansion, and the rest is copied as written.
            int end = start < 0 ? -1 : template.indexOf('}', start);
            if (end < 0) {
                sb.append(template.substring(pos));
                return sb.toString();
            }
            // The name runs to the first '}', so braces do not nest: "{a{b}" looks up "a{b".
            String name = template.substring(start + 1, end);
            String value = overrides == null ? null : overrides.getProperty(name);
            if (value == null && values != null) {
                value = values.getProperty(name);
            }
            sb.append(template, pos, start);
            sb.append(value == null ? template.substring(start, end + 1) : value);
            // Substituted values are not expanded again, since scanning resumes after the '}'.
            pos = end + 1;
        }
    }
}
