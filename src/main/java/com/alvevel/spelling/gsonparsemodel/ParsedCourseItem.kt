/*
 * Named list of course items with an optional practice flag and URL, all null by default.
 */
package com.alvevel.spelling.gsonparsemodel

class ParsedCourseItem {
    var items: List<CourseItemModel>? = null
    var haspractise: Boolean? = null
    var practiseurl: String? = null
    var name: String? = null
}
