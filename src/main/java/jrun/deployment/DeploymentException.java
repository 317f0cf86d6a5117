package jrun.deployment;

/**
 * Signals that an archive could not be deployed or undeployed.
 */
public class DeploymentException extends Exception {

    public DeploymentException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying failure, such as an unreadable archive's I/O error, as the cause.
     */
    public DeploymentException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
