package solberel.kernel;

/**
 * Thrown when a service cannot be loaded, registered, started or stopped.
 * The cause, when there is one, holds the original error.
 */
public class ServiceException extends Exception
{
    /**
     * Used for failures with no underlying exception, such as a class that is not a service.
     */
    public ServiceException(String msg)
    {
        super(msg);
    }

    public ServiceException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public ServiceException(Throwable cause)
    {
        super(cause);
    }
}
