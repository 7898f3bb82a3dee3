/*
 * Holds a nullable URL with the text and image for a button.
 */
package com.alvevel.spelling.gsonparsemodel

data class HowToLearnModel (
    var url: String?,
    var buttontext: String?,
    var buttonimg: String? )
