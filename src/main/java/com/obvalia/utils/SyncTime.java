/*
 * Holds one process-wide timestamp as shared mutable static state, starting at zero.
 */
package com.obvalia.utils;

public class SyncTime {
    public static long lastTime = 0L;
}
