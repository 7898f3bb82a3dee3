/*
 * Lets a widget report whether its current content is valid.
 */
package com.alvevel.spelling.ui.widget

interface Validatable {
    fun isValid(): Boolean
}
