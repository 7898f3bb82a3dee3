/*
 * Reporting hooks that accept a code or message and discard it.
 */
package com.alvevel.spelling.hotfix;

public class NoOpReporter {
    public static void reportCode(int code) {
    }

    public static void reportMessage(String message) {
    }
}
