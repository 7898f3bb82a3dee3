/*
 * Keeps one first-install flag per key in the shared preferences, under a prefixed name; an unset
 * key reads as true until setFirstInstall stores false.
 */
package com.alvevel.spelling.util

import com.alvevel.spelling.app.AppServices

object FirstInstallPrefs {

    @JvmStatic
    fun isFirstInstall(key: String): Boolean {
        return AppServices.getSharedPreferences()
            .getBoolean("com.alvevel.spelling_first_install_$key", true)
    }

    @JvmStatic
    fun setFirstInstall(key: String, isFirstInstall: Boolean) {
        val editor = AppServices.getSharedPreferences().edit()
        editor.putBoolean("com.alvevel.spelling_first_install_$key", isFirstInstall)
        editor.apply()
    }
}
