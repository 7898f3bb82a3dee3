/*
 * Formats a number of seconds as minutes marked with ' and seconds marked with ".
 */
package com.alvevel.spelling.util;

public class DurationFormatter {
    /**
     * Drops minutes under one and adds no zero padding: 45 gives 45" and 125 gives 2'5".
     */
    public static String formatShortDuration(int duration) {
        StringBuilder sb = new StringBuilder();
        int minutes = duration / 60;
        int seconds = duration % 60;

        if (minutes > 0) {
            sb.append(String.format("%d'", minutes));
        }

        sb.append(String.format("%d\"", seconds));

        return sb.toString();
    }

    /**
     * Pads each part to two digits: 125 gives 02'05", 600 gives 10'00" and 0 gives 00'00"; minutes
     * above 99 keep all their digits.
     */
    public static String formatDuration(int duration) {
        StringBuilder sb = new StringBuilder();
        int minutes = duration / 60;
        int seconds = duration % 60;

        if (minutes > 9) {
            sb.append(String.format("%d'", minutes));
        } else if (minutes > 0) {
            sb.append(String.format("0%d'", minutes));
        } else {
            sb.append("00'");
        }

        if (seconds > 9) {
            sb.append(String.format("%d\"", seconds));
        } else if (seconds > 0) {
            sb.append(String.format("0%d\"", seconds));
        } else {
            sb.append("00\"");
        }

        return sb.toString();
    }
}
