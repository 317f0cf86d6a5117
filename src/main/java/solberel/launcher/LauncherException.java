package solberel.launcher;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception thrown from the launcher when
 * if can't complete the operation
 * (start/stop/monitor).
 */
public class LauncherException extends Exception{
	public LauncherException(String mesg){
		super(mesg);
	}

	/**
	 * The message holds the full stack trace text of e, not just e's own message.
	 */
	public static LauncherException create(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return new LauncherException(sw.toString());
	}
}
