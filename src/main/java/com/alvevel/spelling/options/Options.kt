/*
 * Holds an enabled flag, true by default, and an optional private extra value.
 */
package com.alvevel.spelling.options

class Options(val isEnabled: Boolean = true, private val extra: Any? = null)
