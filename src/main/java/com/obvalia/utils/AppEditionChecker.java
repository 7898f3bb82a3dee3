/*
 * Detects the school edition by comparing the app's package name, so AppContext must already hold
 * a context before any method here is called.
 */
package com.obvalia.utils;

public class AppEditionChecker {

    public boolean isNotSchoolApp() {
        return !isSchoolApp();
    }

    public int getSchoolFlag() {
        return isSchoolApp() ? 1 : 0;
    }

    public boolean isSchoolApp() {
        return "com.alvevel.reading.school".equals(AppContext.getContext().getPackageName());
    }
}
