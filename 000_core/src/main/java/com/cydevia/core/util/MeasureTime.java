package com.cydevia.core.util;

/**
 * Measures the time since it was created; toString gives the elapsed time.
 */
public class MeasureTime {

    private final long start = System.nanoTime();

    @Override
    public String toString() {
        return ((System.nanoTime() - start) / 1000000L) + " ms";
    }
}
