package solberel.kernel;

import java.io.Serializable;

/**
 *
 * Service is the JRun Management Services service contract. All JRun Management
 * services must implement the Service interface.
 *
 */


public interface Service extends Serializable
{
	/**
	 * Status codes run in lifecycle order from 0 to 5; getStatus() and updateStatus() use these
	 * values.
	 */
	public static final int UNINITIALIZED = 0;
	public static final int INITIALIZED = 1;
	public static final int STARTING = 2;
	public static final int STARTED = 3;
	public static final int STOPPING = 4;
	public static final int STOPPED = 5;

	/**
	 * Initalize the service. Called once, before the service is started.
	 *
	 */
	public void init() throws Exception;

	/**
	 * Start the service. This sets any state necessary, and starts any
	 * long running processes.
	 *
	 */
	public void start() throws Exception;

	/**
	 * Stop the service. This will stop any long-running threads and release
	 * any expensive resources.
	 *
	 */
	public void stop() throws Exception;

	/**
	 * Clean up any resources used by this service. It can be assumed that
	 * any other service this service needs has been destroyed.
	 * <p>
	 * Any registered ServerEventListeners should be released here.
	 *
	 */
	public void destroy() throws Exception;

	/**
	 * Get the current status of the service, one of INITALIZED, STARTING,
	 * STARTED, STOPPING, STOPPED.
	 *
	 */
	public int getStatus();

	/**
	 * Tells the server that this service had a status change.  The status 
       * can be one of the following:  UNINITALIZED, INITALIZED,  
       * STARTING,  STARTED,  STOPPING,  STOPPED. 
	 * 
	 * @param status An integer that represents a server status to be updated.
	 */
	
	public void updateStatus(int status);

}
