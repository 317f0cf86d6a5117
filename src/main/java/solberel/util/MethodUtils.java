/*
 * Converts between an array of parameter classes and a descriptor-style signature string with one
 * type code per class, so primitive, reference and array types can go out through
 * getSignatureFromClasses and back through getClassesFromSignature.
 */
package solberel.util;

import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * Provides some methods to work with Methods.
 */
public class MethodUtils {

    /**
     * Concatenates one code per class, with no separators or parentheses; {int.class,
     * String.class} gives ILjava.lang.String;.
     */
    public static String getSignatureFromClasses(Class[] classes) {
	StringBuffer signature = new StringBuffer();

	for (int i = 0; i < classes.length; i++) {
	    signature.append(getType(classes[i]));
	}

	return signature.toString();
    }

    private static String getType(Class clazz) {

	StringBuffer type = new StringBuffer();

	if (clazz.isArray()) {
	    type.append(clazz.getName());
	} else if (clazz == boolean.class) {
	    type.append("Z");
	} else if (clazz == byte.class) {
	    type.append("B");
	} else if (clazz == char.class) {
	    type.append("C");
	} else if (clazz == short.class) {
	    type.append("S");
	} else if (clazz == int.class) {
	    type.append("I");
	} else if (clazz == long.class) {
	    type.append("J");
	} else if (clazz == float.class) {
	    type.append("F");
	} else if (clazz == double.class) {
	    type.append("D");
	} else {
	    type.append("L");
	    type.append(clazz.getName());
	    type.append(";");
	}

	return type.toString();
    }

    /**
     * A null signature gives an empty array. Each named class is loaded and initialized through
     * the current thread's context class loader, and a ClassNotFoundException reaches the caller.
     */
    public static Class[] getClassesFromSignature(String signature) throws ClassNotFoundException {

	Class[] result;

	if (signature != null) {

	    ArrayList classes = new ArrayList();

	    Class clazz = null;

	    for (int index = 0; index < signature.length(); index++) {

		char letter = signature.charAt(index);

		int[] lengths = null;
		String fullyQualifiedClassName = null;

		boolean isArray;
		if (letter == '[') {
		    index++;
		    letter = signature.charAt(index);

		    int dimensions = 1;
		    for (; letter == '['; letter = signature.charAt(index)) {
			dimensions++;
			index++;
		    }

		    lengths = new int[dimensions];

		    isArray = true;
		} else {
		    isArray = false;
		}

		if (letter == 'Z') {
		    clazz = boolean.class;
		} else if (letter == 'B') {
		    clazz = byte.class;
		} else if (letter == 'C') {
		    clazz = char.class;
		} else if (letter == 'S') {
		    clazz = short.class;
		} else if (letter == 'I') {
		    clazz = int.class;
		} else if (letter == 'J') {
		    clazz = long.class;
		} else if (letter == 'F') {
		    clazz = float.class;
		} else if (letter == 'D') {
		    clazz = double.class;
		} else if (letter == 'L') {
		    // Reads the name up to the next ';' and moves index onto it, so the loop increment
		    // steps past the whole name.
		    int end = signature.indexOf(';', index);
		    fullyQualifiedClassName = signature.substring(index+1, end);
		    index = end;

		    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

		    clazz = Class.forName(fullyQualifiedClassName, true, classLoader);
		}

		if (isArray) {
		    // A zero-length array with one zero per dimension is built only to get its class;
		    // dimensions 2 over int gives int[][].
		    clazz = Array.newInstance(clazz, lengths).getClass();
		}

		classes.add(clazz);
	    }

	    result = (Class[]) classes.toArray(new Class[classes.size()]);

	} else {

	    result = new Class[0];

	}

	return result;
    }
}
