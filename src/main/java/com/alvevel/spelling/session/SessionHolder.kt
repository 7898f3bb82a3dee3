/*
 * Singleton whose session string is readable anywhere but set only inside it; defaultInstance is
 * the object itself.
 */
package com.alvevel.spelling.session

object SessionHolder {
    @JvmStatic
    val defaultInstance: SessionHolder = this

    var sessionValue: String? = null
        private set
}
