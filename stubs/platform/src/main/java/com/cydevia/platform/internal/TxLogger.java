// Stands in for the host platform's API: the platform's timing log of operations.
package com.cydevia.platform.internal;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Measures how often and how long named operations run. A thread marks an operation with
 * {@link #began(String, String)} and {@link #ended(String, String)}; the times of all threads add
 * up in a global summary that {@link #logGlobalSummary(String)} writes to the log.
 */
public final class TxLogger {

    private static final Logger log = Logger.getLogger(TxLogger.class);

    private static final ThreadLocal<Map<String, Deque<Long>>> started = new ThreadLocal<Map<String, Deque<Long>>>() {
        @Override
        protected Map<String, Deque<Long>> initialValue() {
            return new HashMap<String, Deque<Long>>();
        }
    };

    /** operation -> {number of calls, total nanoseconds} */
    private static final Map<String, long[]> summary = new HashMap<String, long[]>();

    private TxLogger() {
    }

    public static void began(String name, String operation) {
        Map<String, Deque<Long>> map = started.get();
        String key = name + "." + operation;
        Deque<Long> starts = map.get(key);
        if (starts == null) {
            starts = new ArrayDeque<Long>();
            map.put(key, starts);
        }
        starts.push(System.nanoTime());
    }

    /**
     * Adds the time since the matching {@link #began(String, String)} of this thread to the summary.
     */
    public static void ended(String name, String operation) {
        String key = name + "." + operation;
        Deque<Long> starts = started.get().get(key);
        if (starts == null || starts.isEmpty()) {
            return;
        }
        long nanos = System.nanoTime() - starts.pop();
        synchronized (summary) {
            long[] entry = summary.get(key);
            if (entry == null) {
                entry = new long[2];
                summary.put(key, entry);
            }
            entry[0]++;
            entry[1] += nanos;
        }
    }

    /**
     * @return the name under which the operations of a contribution to an extension point are logged
     */
    public static String contributionName(Object contribution, Class<?> extensionPoint) {
        return extensionPoint.getSimpleName() + "[" + contribution.getClass().getName() + "]";
    }

    /**
     * Logs every operation measured so far with its number of calls and total time.
     */
    public static void logGlobalSummary(String title) {
        Map<String, long[]> copy = new TreeMap<String, long[]>();
        synchronized (summary) {
            for (Map.Entry<String, long[]> e : summary.entrySet()) {
                copy.put(e.getKey(), e.getValue().clone());
            }
        }
        StringBuilder sb = new StringBuilder(title);
        for (Map.Entry<String, long[]> e : copy.entrySet()) {
            sb.append("\n  ").append(e.getKey()).append(": ").append(e.getValue()[0]).append(" calls, ")
                    .append(e.getValue()[1] / 1000000).append(" ms");
        }
        log.info(sb.toString());
    }
}
