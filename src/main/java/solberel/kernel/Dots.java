/*
 * Daemon thread that prints a dot every half second until interrupted; it never keeps the JVM
 * alive.
 */
package solberel.kernel;

class Dots extends Thread {

    public Dots() {
        setDaemon(true);
    }

    public void run() {
        try {
            for(;;) {
                System.out.print(".");
                System.out.flush();
                Thread.sleep(500);
            }
        } catch (Exception e) {}
    }

}
