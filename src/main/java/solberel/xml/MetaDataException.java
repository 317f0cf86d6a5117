package solberel.xml;

/**
 * Signals that XML metadata could not be read or written. Carries the exception that caused it.
 */
public class MetaDataException extends solberel.util.MetaDataException {

    /**
     * Wraps the cause in the type thrown by importXML and exportXML.
     */
    public MetaDataException(Throwable nestedException) {
        super(nestedException);
    }
}
