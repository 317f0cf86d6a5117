package solberel.kernel;

import java.util.EventListener;

/**
 *
 * Listener interface for ServerEvents
 *
 *
 */

public interface ServerEventListener extends EventListener
{
	/**
	 *
	 * @param e the ServerEvent
     * @param p the parent service calling this method
	 */
	public void handleEvent( ServerEvent e, Object p );

}
