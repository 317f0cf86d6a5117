package solberel.util;

import java.util.Vector;

/**
 * This class holds a document element with its value, type,
 * parent and sub-elements.
 */
public class DocumentElement {
	Vector elements = new Vector();
	String name;
	String type;
	String value;
	DocumentElement parent;

	public DocumentElement(String name, String value)
	{
		// Elements built without a type get CDATA.
		this(name, value, "CDATA");
	}

	public DocumentElement(String name, String value, String type)
	{
		this.name  = name;
		this.value = value;
		this.type = type;
	}

	/**
	 * This method returns the name of this element.
	 * @return java.lang.String
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * This method sets the value of this element ie. This
	 * element's body text or it's value if it is an attribute.
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * This method returns the value text of this element ie.
	 * This method returns this elements body text or, if it
	 * is an attribute, this method returns it's value.
	 * @return java.lang.String
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * This method return the type of this element. The default
	 * type is CDATA.
	 * @return java.lang.String
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * This method accepts a <code>DocumentElement</code> object and
	 * adds it to this element's subelements.
	 * @param e DocumentElement
	 */
	public void addElement(DocumentElement e)
	{
		// The child's parent is set here; adding one element to two parents leaves it pointing at
		// the later one.
		e.setParent(this);
		elements.addElement(e);
	}

	 /**
	 * This method returns a Vector of the subelements of this element.
	 */
	public Vector getElements()
	{
		// Returns the live list, so changes by the caller alter this element.
		return elements;
	}

	 /**
	 * This method returns a Vector of the subelements of this element with the <code>name</code>.
	 */
	public Vector getElements(String name)
	{
		// Matching is by exact, case-sensitive name; a child with a null name throws
		// NullPointerException.
		Vector v = new Vector();
		if (elements != null) {
			for (int i = 0; i < elements.size(); i++) {
				DocumentElement e = (DocumentElement) elements.elementAt(i);
				if (e.getName().equals(name)) v.addElement(e);
			}
			return v;
		} else return v;
	}

	 /**
	 * This method returns a <code>DocumentElement</code> object of the first instance
	 * of a subelement of this element with the <code>name</code>.
	 */
	public DocumentElement getElement(String name)
	{
		// Returns the first match in insertion order, or null if none matches.
		if (elements != null) {
			for (int i = 0; i < elements.size(); i++) {
				DocumentElement e = (DocumentElement) elements.elementAt(i);
				if (e.getName().equals(name)) return e;
			}
			return null;
		} else return null;
	}

	/**
	 * This method sets this element's parent to the <code>DocumentElement</code>
	 * <code>parent</code>.
	 * @param parent DocumentElement
	 */
	public void setParent(DocumentElement parent)
	{
		this.parent = parent;
	}

	 /**
	 * This method returns this element's parent.
	 */
	public DocumentElement getParent()
	{
		return parent;
	}

	public String toString()
	{
		return name + " value=" + value
				 + " type=" + type
				 + " " + elements.size()
				 + " sub-element(s)";
	}

}
