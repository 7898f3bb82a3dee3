/*
 * Holds a statistics type together with the thresholds that split its values into ranges;
 * StatisticsManager indexes these configs by type.
 */
package com.obvalia.network.statistics;

import android.annotation.SuppressLint;

import java.util.ArrayList;

public class StatisticsConfig {
    private int type;
    private ArrayList<Integer> thresholds;

    @SuppressLint("WrongConstant")
    public int getType() {
        return type;
    }
    /**
     * Returns the stored list itself, and StatisticsGroup copies it before appending to it.
     */
    public ArrayList<Integer> getThresholds() {
        return thresholds;
    }
}
