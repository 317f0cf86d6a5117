package solberel.metrics;

import java.util.Properties;

/**
 * A set of named int counters addressed by handle. A counter created as an accumulator only
 * grows and is set back to zero by each snapshot that asks for it; the others are gauges.
 */
public class Metrics {

    private String[] names = new String[16];
    private boolean[] accumulators = new boolean[16];
    private int[] values = new int[16];
    private int count;

    /**
     * Creates a gauge and returns its handle.
     */
    public int createMetric(String name) {
        return createMetric(name, false);
    }

    /**
     * Creates a counter and returns its handle; accumulator marks one that snapshots reset.
     */
    public synchronized int createMetric(String name, boolean accumulator) {
        // A name already created returns its existing handle and keeps its original accumulator
        // flag.
        for (int i = 0; i < count; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        // Doubles the capacity, 16 to 32 and so on, keeping handles unchanged.
        if (count == names.length) {
            int n = count * 2;
            String[] nn = new String[n];
            boolean[] na = new boolean[n];
            int[] nv = new int[n];
            System.arraycopy(names, 0, nn, 0, count);
            System.arraycopy(accumulators, 0, na, 0, count);
            System.arraycopy(values, 0, nv, 0, count);
            names = nn;
            accumulators = na;
            values = nv;
        }
        names[count] = name;
        accumulators[count] = accumulator;
        // Handles are array indexes in creation order and are never reused.
        return count++;
    }

    public synchronized void updateMetric(int handle, int delta) {
        // handle must come from createMetric. The sum wraps on int overflow.
        values[handle] += delta;
    }

    /**
     * Returns the current values by handle; reset sets the accumulators back to zero.
     */
    public synchronized int[] getSnapshot(boolean reset) {
        int[] snapshot = new int[count];
        // The copy is taken before the reset, so it holds the accumulated values. Gauges keep
        // their values.
        System.arraycopy(values, 0, snapshot, 0, count);
        if (reset) {
            for (int i = 0; i < count; i++) {
                if (accumulators[i]) {
                    values[i] = 0;
                }
            }
        }
        return snapshot;
    }

    /**
     * Returns a snapshot as properties named after the metrics, with the JVM's memory figures
     * (totalMemory, freeMemory) and sessions, 0 unless a metric has that name.
     */
    public synchronized Properties createProperties(int[] snapshot) {
        Properties p = new Properties();
        // Set first, so a metric named "sessions" overrides it. totalMemory and freeMemory are set
        // last and override metrics with those names.
        p.setProperty("sessions", "0");
        for (int i = 0; i < snapshot.length; i++) {
            // snapshot must come from getSnapshot, so its length does not exceed the number of
            // names.
            p.setProperty(names[i], String.valueOf(snapshot[i]));
        }
        Runtime rt = Runtime.getRuntime();
        p.setProperty("totalMemory", String.valueOf(rt.totalMemory()));
        p.setProperty("freeMemory", String.valueOf(rt.freeMemory()));
        return p;
    }
}
