package solberel.util;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * JNDI helpers that create missing intermediate subcontexts.
 */
public class ContextUtil {
/**
 * Binds obj under the compound name, creating missing subcontexts.
 * @param ctx javax.naming.Context
 * @param name java.lang.String
 * @param obj java.lang.Object
 */
public static synchronized void bind(Context ctx, String name, Object obj) throws NamingException {
	if (Trace.jndi)
		Trace.trace("Binding " + name + " to " + obj + " with context class loader = " + Thread.currentThread().getContextClassLoader());

	// Flag is forced to true for the duration of the call and restored afterwards, even on
	// failure.
	String origVal = System.getProperty("jrun.naming.local", "false");
	System.setProperty("jrun.naming.local", "true");
	try {
		Name jname = ctx.getNameParser("").parse(name);
		Context ctx2 = ctx;
		// Walks every component but the last, looking up each subcontext and creating it when
		// absent.
		while (jname.size() > 1) {
			String s = jname.get(0);
			try {
				// A component bound to a non-context object makes this cast throw
				// ClassCastException.
				ctx2 = (Context) ctx2.lookup(s);
			}
			catch (NameNotFoundException ex) {
				ctx2 = ctx2.createSubcontext(s);
			}
			jname = jname.getSuffix(1);
		}
		// bind fails if the final name is already bound; rebind replaces it.
		ctx2.bind(jname.get(0), obj);
	}
	finally {
		// The property is JVM-wide, so other threads see it set to true meanwhile; the calls of
		// this class are synchronized, so none of them saves another's true.
		System.setProperty("jrun.naming.local", origVal);
	}
}
/**
 * Rebinds obj under the compound name, creating missing subcontexts.
 * @param ctx javax.naming.Context
 * @param name java.lang.String
 * @param obj java.lang.Object
 */
public static synchronized void rebind(Context ctx, String name, Object obj) throws NamingException {
	if (Trace.jndi)
		Trace.trace("Rebinding " + name + " to " + obj + " with context class loader = " + Thread.currentThread().getContextClassLoader());

	String origVal = System.getProperty("jrun.naming.local", "false");
	System.setProperty("jrun.naming.local", "true");
	try {
		Name jname = ctx.getNameParser("").parse(name);
		Context ctx2 = ctx;
		while (jname.size() > 1) {
			String s = jname.get(0);
			try {
				ctx2 = (Context) ctx2.lookup(s);
			}
			catch (NameNotFoundException ex) {
				ctx2 = ctx2.createSubcontext(s);
			}
			jname = jname.getSuffix(1);
		}
		ctx2.rebind(jname.get(0), obj);
	}
	finally {
		System.setProperty("jrun.naming.local", origVal);
	}
}
/**
 * Unbinds the compound name, creating missing subcontexts on the way.
 * @param ctx javax.naming.Context
 * @param name java.lang.String
 */
public static synchronized void unbind(Context ctx, String name) throws NamingException {
	if (Trace.jndi)
		Trace.trace("Unbinding " + name + " with context class loader = " + Thread.currentThread().getContextClassLoader());

	String origVal = System.getProperty("jrun.naming.local", "false");
	System.setProperty("jrun.naming.local", "true");
	try {
		Name jname = ctx.getNameParser("").parse(name);
		Context ctx2 = ctx;
		// Missing subcontexts are created even though the call only removes a binding.
		while (jname.size() > 1) {
			String s = jname.get(0);
			try {
				ctx2 = (Context) ctx2.lookup(s);
			}
			catch (NameNotFoundException ex) {
				ctx2 = ctx2.createSubcontext(s);
			}
			jname = jname.getSuffix(1);
		}
		// Only the final component is unbound; any subcontexts created on the way remain.
		ctx2.unbind(jname.get(0));
	}
	finally {
		System.setProperty("jrun.naming.local", origVal);
	}
}
}
