package solberel.launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import solberel.kernel.JRun;
import solberel.util.RB;
import solberel.xml.XMLScript;

/**
 * Serves as an intermediary between the GUIModel and the GUIView
**/

public class GUIController implements Observer {

	private GUIModel model;
	private GUIView view;
	private Process currentProcess;

	/**
	 * Number of one-second polls used when starting or stopping, about 30 seconds in all.
	 */
	public static final int START_ATTEMPTS = 30;
    
    public GUIController() {
    	 
    }
	
	public GUIController(GUIModel m, GUIView v) {
		model = m;
		view = v;

		model = m;
		view = v;
	}

	public void update(Observable o, Object arg) {

	}
	
	public void setView(GUIView v){
			view = v;
	}
	
	public GUIView getView()
	{
		return view;
	}
	
    public void setModel(GUIModel m) {
    	model = m;
    }
    
    public GUIModel getModel() {
    	return model;
    }
    
    public boolean isRunning(String serverName) {
    	return model.isRunning(serverName);
    }

	public static final int SERVER_STATUS = 1;
	public static final int START_SERVER = 2;
	public static final int RESTART_SERVER = 3;
	public static final int STOP_SERVER = 4;
	private int lastServerStatus;

	public int getLastServerStatus() {
		return lastServerStatus;
	}

	public void setLastServerStatus(int lastServerStatus) {
		this.lastServerStatus = lastServerStatus;
	}
	

	/** Starts the server with the name serverName.
		After executing the start in another thread, polls 
		periodically for the status. If an error occurs or
		the status is not 'started' after 30 seconds, the 
		operation is considered failed. If successful, then
		the view's last server is added via model.addServer.
		
		Once started, polling is no longer performed
		(upto the view to periodically call model.updateStatus()) 
	**/
	public void startServer(String serverName) {
		try {

			// see if this server is ready to go! check for any
			// port conflicts with currently running servers...
			StringBuffer errorBuffer = new StringBuffer();
			// A port conflict with a running server aborts the start before any process is
			// launched; errorBuffer receives the message to show.
			if (Launcher.hasServerConflict(serverName, errorBuffer)) {

				view.viewError(errorBuffer.toString());

				return;
			}

			//startServer and wait
			runProcess(serverName, "-start");

			// The start runs in its own thread, so this loop polls status once per second until it
			// reads STATUS_RUNNING or the attempts run out.
			for (int i=0; i < START_ATTEMPTS; i++) {

				// wait a sec for server to start
				Thread.sleep(1000);

				// get its status...
				lastServerStatus = getStatus(serverName);

				// if server is started, break out...
				if (lastServerStatus == JRun.STATUS_RUNNING)
					break;
			}

			// we did our best -- did the server really start?

			if ( (lastServerStatus == JRun.STATUS_NOT_RUNNING) ||
				 (lastServerStatus == JRun.STATUS_STOPPED) ) {
				// forcefully destroy the main thread as it may
				// be hung here and it does not allow the 
				// java virtual machine to terminate...
				if (currentProcess != null) currentProcess.destroy();

				// naa -- overall attempt to start this server failed
				throw new LauncherException(RB.getString(this,"Launcher.StartError",
								serverName) );
			}

			//Yes server started!!
			model.addServer(view.getLastServer(),view.getLastServer());

			// don't let this guy hang around anymore....
			currentProcess = null;

		} catch (Throwable t) {
			view.viewError(t.getMessage());
		}
		
		

	}
	/** Runs the stop command for serverName, waits until it is no longer
	    running, then calls model.removeServer(serverName)
	**/
	public void stopServer(String serverName) {
		try {

			runProcess(serverName, "-stop");

			for (int i=0; i < START_ATTEMPTS; i++) {
				// wait a sec for server to stop
				Thread.sleep(1000);

				// get its status...
				lastServerStatus = getStatus(serverName);

				// if server is no longer running, break out...
				if (lastServerStatus == JRun.STATUS_NOT_RUNNING)  {
					model.removeServer(serverName);
					break;
				}
			}

			// a server that still runs after all attempts did not stop
			if (lastServerStatus != JRun.STATUS_NOT_RUNNING)
				throw new LauncherException(RB.getString(this,"Launcher.StopError",
								serverName) );

			// don't let this guy hang around anymore....
			currentProcess = null;
		} catch (Throwable t) {
			t.printStackTrace();
			// Uses the "FailedToStart" message key even though this is a stop failure.
			view.viewError(RB.getString(this,"GUIController.FailedToStart",
								serverName,t.getMessage()) );
		}

	}
	/** Stops then starts the server, via the above start/stop methods.
	**/
	public void restartServer(String serverName) {
				// Both calls block the caller for up to 30 seconds each, because of the one-second
				// polling loops.
				stopServer(serverName);
				startServer(serverName);
	}
	
	/** 
	  * Runs the process, and get the process's output and error
	  * streams and dump to the local streams.
	  */
	private void runProcess(String serverName, String operation) {
		
		String jrunHome = JRun.getRootDirectory();

        ArrayList cmd = new ArrayList();

        String jrunCommand = "jrun";

        if (isWindowsOS()) {
            jrunCommand = "jrun.exe";
        }

		cmd.add(jrunHome + File.separator + "bin" + File.separator + jrunCommand);
        cmd.add("-nohup");
		cmd.add(operation);
        cmd.add(serverName);
        

        String[] execCommand = new String[cmd.size()];
        cmd.toArray(execCommand);

        // Prints only the first three arguments; the server name is left out.
        System.out.println(execCommand[0] + " " + execCommand[1] + " " + execCommand[2]);
			
		// spawn a new thread, so we don't block the GUI 
			// return to GUI immediately
			
		// start and make sure to register as currentProcess so
		// we can shut down later if need be
		ProcessThread pth = new ProcessThread(this, execCommand);
		pth.start();
	}

	/**
	 * Sets the controller's currentProcess from a separate thread, so startServer may still see
	 * null when it tries to destroy the process.
	 */
	private static class ProcessThread extends Thread {
		String[] command;
		private final GUIController controller;

		public ProcessThread(GUIController controller, String[] command) {
			this.controller = controller;

			this.command = command;
		}
		
		public void run() {
			try {

				Runtime r = Runtime.getRuntime();
				controller.currentProcess = r.exec(command);

				JRunPumpStreamHandler streamHandler = new JRunPumpStreamHandler();
				streamHandler.setProcessOutputStream(controller.currentProcess.getInputStream());
				streamHandler.setProcessErrorStream(controller.currentProcess.getErrorStream());
				streamHandler.start();

				// Waits for the child to exit; its output is pumped on daemon threads meanwhile.
				controller.currentProcess.waitFor();

			} 
			catch (Throwable t){
				t.printStackTrace();
			}

		}
	}

	/**
	 * Return true if the OS is Windows.
	 */
	private boolean isWindowsOS() {
		// The OS is detected from the file separator: a backslash means Windows.
		if (File.separator.equals("\\")) {
			return true;
		}
				
		return false;	 
	}

	/**
	 * Event handler.
	 * Automatically sets operationCompleted to true
	 */
	public void handleEvent(int n) {
		switch (n) {
			case SERVER_STATUS:
				model.updateStatus();
			break;

			case START_SERVER:
				startServer(view.getLastServer());
				view.setOperationCompleted(true);
			break;

			case RESTART_SERVER:
				restartServer(view.getLastServer());
				view.setOperationCompleted(true);
			break;

			case STOP_SERVER:
				stopServer(view.getLastServer());
				view.setOperationCompleted(true);
			break;
			
		}
	}

	
	/**
	 * Returns the status of serverName:
	 * JRun.STATUS_RUNNING if Launcher.status(serverName) reports it running,
	 * otherwise (also when an exception is thrown) JRun.STATUS_NOT_RUNNING
	 */
    public int getStatus(String serverName ){
        try{
			// Any exception, including one from an externally managed server, is reported as not
			// running.
			if ( Launcher.status(serverName) )
				return JRun.STATUS_RUNNING;

        }catch(Exception e){
			// externally managed jrun
        }
        return JRun.STATUS_NOT_RUNNING;
    }

	/**
	 * Returns the value of the named attr (or element depending on XPath)
	 *   from the xml
	 */
	public static String getAttributeValue(String jrunXML, String xPath) {

		String res  = null;

		// temp file that receives the script output
		File tempFile = null;

		try {
			// Receives the script's -o output; it is deleted before returning, whether the script
			// succeeded or failed.
			tempFile = File.createTempFile("launcher", "log");

			String [] arg = new String[6];

			arg[0] = "-i";
			arg[1] = jrunXML;
			arg[2] = "-v";
			arg[3] = xPath;
			arg[4] = "-o";
			arg[5] = tempFile.getAbsolutePath();

			// Only the first element of the result list is used; a null or empty list, or any
			// exception, yields null.
			List l = XMLScript.command(arg);

			if (l != null) {
				Iterator i = l.iterator();
				if (i.hasNext()) {
					res = (String) i.next();
				}
			} 
		} catch (Exception e) {

		}

		// cleanup
		if ( (tempFile != null) && tempFile.exists() ) {
			tempFile.delete();
		}

		return res;
	}
}
