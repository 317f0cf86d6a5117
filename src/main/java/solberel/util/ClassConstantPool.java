/*
 * Reads a class file's constant pool from a stream placed at the pool count, skipping every
 * entry's bytes except Utf8 strings and class entries. Utf8 strings are kept by pool index, and
 * each class entry is later resolved to its name. read must be called before getEntries, getEntry,
 * size or toString, since they use the array it builds.
 */
package solberel.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * This class contains the constant pool of a class file.
 **/
class ClassConstantPool
{
    // {{{ Constants  for Constant Pool types
    private final static int CONSTANT_Utf8               = 0x01;
    private final static int CONSTANT_Integer            = 0x03;
    private final static int CONSTANT_Float              = 0x04;
    private final static int CONSTANT_Long               = 0x05;
    private final static int CONSTANT_Double             = 0x06;
    private final static int CONSTANT_Class              = 0x07;
    private final static int CONSTANT_String             = 0x08;
    private final static int CONSTANT_FieldRef           = 0x09;
    private final static int CONSTANT_MethodRef          = 0x0A;
    private final static int CONSTANT_InterfaceMethodRef = 0x0B;
    private final static int CONSTANT_NameAndType        = 0x0C;
    private final static int CONSTANT_MethodHandle       = 0x0F;
    private final static int CONSTANT_MethodType         = 0x10;
    private final static int CONSTANT_Dynamic            = 0x11;
    private final static int CONSTANT_InvokeDynamic      = 0x12;
    private final static int CONSTANT_Module             = 0x13;
    private final static int CONSTANT_Package            = 0x14;
    // }}}

    private String[]  entries;
    /**
     * Maps each Utf8 entry's pool index, boxed as Integer, to its string.
     */
    private HashMap   utf8 = new HashMap();

    /**
     * Current pool slot during read; it is a field, so after read it holds the slot just past the
     * last entry.
     */
    private int index;

    public ClassConstantPool() {}

    public void read(DataInputStream classStream) throws IOException {
    	// First read the number of constant pool entries from class file
    	int numEntries = classStream.readUnsignedShort();
    	int ccLen = 0;
    	// Holds the name index of each class entry in pool order; numEntries is an upper bound on
    	// how many there can be.
    	int[] cc = new int[numEntries];

    	// Now loop through these entries and read them
        for (index = 1; index < numEntries; ) {
        	// The tag decides how many bytes follow, so each case must read exactly its entry's
        	// payload or every later entry is misread.
        	int cpTag = classStream.readUnsignedByte(); // Constant pool type
            switch (cpTag) {
                case CONSTANT_Utf8:
                    // Read by type
                    String value = classStream.readUTF();

                    // Store by index
                    utf8.put(new Integer(index), value);

                    ++index;

                    break;
                case CONSTANT_Integer:
                    classStream.readInt();
                    ++index;
                    break;
                case CONSTANT_Float:
                    classStream.readFloat();
                    ++index;
                    break;
                case CONSTANT_Long:
                    classStream.readLong();
                    // Long and Double take two slots, so a Long at slot 5 makes the next entry
                    // slot 7, which keeps the keys in utf8 matching the indexes other entries use.
                    index += 2;    // doubleword
                    break;
                case CONSTANT_Double:
                    classStream.readDouble();
                    index += 2;    // doubleword
                    break;
                case CONSTANT_Class:
                    // Class fields we are interested in
                    cc[ccLen] = classStream.readUnsignedShort();

                    ccLen++;
                    ++index;
                    break;
                case CONSTANT_String:
                case CONSTANT_MethodType:
                case CONSTANT_Module:
                case CONSTANT_Package:
                    classStream.readUnsignedShort();
                    ++index;
                    break;
                case CONSTANT_FieldRef:
                    classStream.readUnsignedShort();            // Reference to the class of this field
                    classStream.readUnsignedShort();  // Name/Type indexes
                    ++index;
                    break;
                case CONSTANT_MethodRef:
                    // Step thru method refs
                    classStream.readUnsignedShort();
                    classStream.readUnsignedShort();
                    ++index;
                    break;
                case CONSTANT_InterfaceMethodRef:
                    classStream.readUnsignedShort();            // Reference to the class of this method
                    classStream.readUnsignedShort();  // Name/Type indexes
                    ++index;
                    break;
                case CONSTANT_NameAndType:
                case CONSTANT_Dynamic:
                case CONSTANT_InvokeDynamic:
                    classStream.readUnsignedShort();  // Name/Type indexes, not interested in
                    classStream.readUnsignedShort(); // Name/Type indexes, not interested in
                    ++index;
                    break;
                case CONSTANT_MethodHandle:
                    classStream.readUnsignedByte();   // Reference kind
                    classStream.readUnsignedShort();  // Reference index
                    ++index;
                    break;
                default:
                	// An unknown tag stops reading, because its length is unknown and the stream
                	// can no longer be followed.
                	throw new ClassFormatError("Invalid Constant Pool entry Type " + cpTag);
            }
        }

		// Resolve the class entries to their names
        entries = new String[ccLen];
		// Runs after the whole pool has been read, so forward references resolve. An index with no
		// Utf8 entry gives null.
		for (int i = 0; i < ccLen; i++)
			entries[i] = (String) utf8.get(new Integer(cc[i]));
    }

	public String [] getEntries()
	{
		return entries;
	}

	/**
	 * i is the position among class entries, not a pool index; getUtf8 takes a pool index instead.
	 */
	public String getEntry(int i)
	{
		return entries[i];
	}

	public String getUtf8(int i)
	{
		return (String) utf8.get(new Integer(i));
	}

    /**
     * Counts class entries only, not pool slots.
     */
    public int size()
    {
        return entries.length;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("\n");

        final int size = entries.length;
        for (int i=0; i < size; i++) {
            sb.append("[").append(i).append("] = ").append(getEntry(i)).append("\n");
        }

        return sb.toString();
    }

}
