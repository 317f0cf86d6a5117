package solberel.kernel;

import java.util.EventObject;

import javax.management.MBeanServer;

/**
 *
 * This event is fired to indicate an important server state change.
 *
 */

public class ServerEvent extends EventObject
{
	/**
	 * Fired before the server is started.
	 */
	public static final int SERVER_STARTING = 0;
	
	/**
	 * Fired after the server has been started.
	 */
	public static final int SERVER_STARTED = 1;
	
	/**
	 * Fired before the server is stopped.
	 */
	public static final int SERVER_STOPPING = 2;
	
	/**
	 * Fired when the server is destroyed, we should clean up any
	 * resources held by the server here.
	 */
	public static final int SERVER_DESTROYED = 3;

	/**
	 * One of the SERVER_* constants; the constructor does not check the range.
	 */
	private int type;

	/**
	 * Creates the event.
	 *
	 * @param server    The server
	 * @param type      The event type
	 * @see MBeanServer
   */
	public ServerEvent( MBeanServer server, int type ){
		// The server becomes the event source, which getServer() casts back.
		super( server );
		this.type = type;
	}

	/**
	 * Returns the server.
	 */
	public MBeanServer getServer(){
		// Cast always succeeds since the constructor only accepts an MBeanServer.
		return (MBeanServer)getSource();
	}

	/**
	 * Returns the type.
	 */
	public int getType(){
		return type;
	}
}
