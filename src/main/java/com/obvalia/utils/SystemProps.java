/*
 * Reads an Android system property by running the getprop command and taking the first line of its
 * output, then checks the build display id for a marker substring. Errors give null instead of an
 * exception, and the display check treats null or empty as no match.
 */
package com.obvalia.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SystemProps {

    public static String getSystemProperty(String sysProp){
        BufferedReader reader = null;
        try {
            Process p=Runtime.getRuntime().exec("getprop "+sysProp);
            reader = new BufferedReader(
                    new InputStreamReader(p.getInputStream()), 1024);
            // Only the first output line is used; readLine returns null if the command prints
            // nothing.
            String line = reader.readLine();
            reader.close();
            return line;
        } catch (IOException e) {
            Logger.error("Unable to read sysprop " + sysProp);
        } finally {
            // This also runs after the successful return, so the reader is closed a second time,
            // and closing an already closed BufferedReader has no effect.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.error("Exception while closing InputStream");
                }
            }
        }
        return null;
    }


    public static boolean isFlyme() {
        String displayId = getSystemProperty("ro.build.display.id");
        // Lower-casing makes the match case-insensitive, so the first contains check is already
        // covered by the second.
        return  !TextUtils.isEmpty(displayId) &&
                (displayId.contains("flyme") || displayId.toLowerCase().contains("flyme"));
    }
}
