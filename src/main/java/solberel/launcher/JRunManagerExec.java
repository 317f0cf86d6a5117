/*
 * Runs the jrun command-line tool for one server and operation in a background thread started from
 * the constructor, copying the child's output and error streams to this process through a
 * JRunPumpStreamHandler. The command is <home>/bin/jrun (jrun.exe where the file separator is a
 * backslash) followed by -nohup, the operation, -childVM and the server name.
 */
package solberel.launcher;

import java.io.File;
import java.util.ArrayList;

import solberel.kernel.JRun;
import solberel.util.Trace;

public class JRunManagerExec implements Runnable {

    private String serverName;
    private String[] execCommand;
	private Process proc = null;

	public Process getProcess() {
		return proc;
	}
    
    public JRunManagerExec(String serverName, String oper) {
        init(serverName, oper);
    }

	public static final String[] OPERATIONS = {"-start", "-stop", "-restart", "-status", "-info", "-version", "-build"};

	public void init(String serverName, String operation) {
		
		// Any operation not in OPERATIONS becomes -info; a null operation throws
		// NullPointerException in matchStandardOperation.
		if (!matchStandardOperation(operation)) {
			operation = OPERATIONS[4]; // INFO
		}
		
        this.serverName = serverName;
        String jrunHome = JRun.getRootDirectory();

        ArrayList cmd = new ArrayList();

        String jrunCommand = "jrun";

        if (isWindowsOS()) {
            jrunCommand = "jrun.exe";
        }


		cmd.add(jrunHome + File.separator + "bin" + File.separator + jrunCommand);
        cmd.add("-nohup");
		cmd.add(operation);
        cmd.add("-childVM");
        cmd.add(serverName);
        
        execCommand = new String[cmd.size()];
        cmd.toArray(execCommand);
        if (Trace.debug) {
        	// Prints only the executable, -nohup and the operation.
        	System.out.println(execCommand[0] + " " + execCommand[1] + " " + execCommand[2]);
		}

		// Each call to init starts one more thread running the current command.
		Thread t = new Thread(this);
		t.start();
    }
    
    public void run() {
        try {
            Runtime r = Runtime.getRuntime();
            // proc stays null until this line runs, so getProcess called right after construction
            // can return null.
            proc = r.exec(execCommand);

			JRunPumpStreamHandler streamHandler = new JRunPumpStreamHandler();
			streamHandler.setProcessOutputStream(proc.getInputStream());
			streamHandler.setProcessErrorStream(proc.getErrorStream());
			streamHandler.start();
			proc.waitFor();

        } 
        catch (Throwable t){
            t.printStackTrace();
        }
    }

	private boolean matchStandardOperation(String str) {
		for (int i=0; i < OPERATIONS.length; i++) {
			if (str.equals(OPERATIONS[i])) {
				return true;
			}
		}

		return false;
	}
    
    /**
     * Return true if the OS is Windows.
     */
    private boolean  isWindowsOS() {
        if (File.separator.equals("\\")) {
            return true;
        }
            
        return false;	 
    }
}
