package solberel.util;

/**
 * Signals that a metadata exception of some sort has occurred.
 * Can carry a nested exception.
 *
 **/
public class MetaDataException extends Exception {

    /**
     * Contains the nested exception.
     *
     * @serial
     **/
    private Throwable nestedException;

    /**
     * Constructs a MetaDataException with a detail message.
     *
     * @param message The detail message.
     **/
    public MetaDataException(String message) {
	this(message, null);
    }

    /**
     * Constructs a MetaDataException with a nested exception.
     *
     * @param nestedException The contained exception.
     **/
    public MetaDataException(Throwable nestedException) {
	this(null, nestedException);
    }

    /**
     * Constructs a MetaDataException with a detail message and a 
     * nested exception.
     *
     * @param nestedException The contained exception.
     * @param message The detail message.
     **/
    public MetaDataException(String message, Throwable nestedException) {
	super(message);
	// The nested exception is kept in its own field and not passed to super, so getCause does not
	// return it.
	this.nestedException = nestedException;
    }

    /**
     * Returns the detail message, including the message from the 
     * nested exception if there is one.
     * 
     * @return The detail message.
     **/
    public String getMessage() {
	String message = super.getMessage();

	// With only a nested exception, the message is its toString. With both, the result is message
	// + ": " + nested, e.g. "bad field: java.io.IOException: x".
	if (message == null) return (nestedException.toString());
	else if (nestedException == null) return (message);
	else				  return (message + ": " + 
                                                  nestedException.toString());
    }

    /**
     * Returns the nested exception.
     *
     * @return The nested exception.
     **/
    public Throwable getNestedException() {
	return nestedException;
    }

}
