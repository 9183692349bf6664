/*
 * Stopwatch that stores elapsed seconds per key, measured from the latest start(); e.g. 1500 ms
 * between start and stop("load") stores 1.5.
 */
package com.gallavik.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Benchmark {

    private Date lastDate;
    private Map<String,Float> measurements = new HashMap<String, Float>();

    public void start() {
        this.lastDate = new Date();
    }

    public void stop(String key) {
        // Throws NullPointerException if start was never called; reusing a key overwrites its
        // value.
        measurements.put(key, (new Date().getTime() - this.lastDate.getTime())/1000f);
    }

    public float getMeasure(String key) {
        return this.measurements.get(key);
    }

    @Override
    public String toString() {
        String res = "";
        for ( Map.Entry<String, Float> entry : measurements.entrySet()) {
            res += entry.getKey() + ": " + entry.getValue() + "\n";
        }
        return res;
    }
}
