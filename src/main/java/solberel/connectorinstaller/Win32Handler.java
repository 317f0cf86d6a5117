package solberel.connectorinstaller;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Starts and stops Windows NT services through "net start" and "net stop"; the state comes
 * from "sc query".
 */
class Win32Handler {

    boolean startNTService(String service) throws Exception {
        // True only for the exit code 0.
        return CIUtil.exec("net start " + service, true) == 0;
    }

    boolean stopNTService(String service) throws Exception {
        return CIUtil.exec("net stop " + service, true) == 0;
    }

    /**
     * @return true if "sc query" reports the service as running
     */
    boolean isNTServiceStarted(String service) throws Exception {
        // The service name is appended unquoted, so it must contain no spaces; exec splits the
        // command at whitespace.
        Process p = Runtime.getRuntime().exec("sc query " + service);
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        boolean started = false;
        String line;
        // All of the output is read before waitFor, so the process cannot block on a full pipe.
        while ((line = in.readLine()) != null) {
            // Any line that contains RUNNING counts.
            if (line.indexOf("RUNNING") >= 0) {
                started = true;
            }
        }
        in.close();
        p.waitFor();
        return started;
    }
}
