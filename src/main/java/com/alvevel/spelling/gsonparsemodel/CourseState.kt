/*
 * Pairs each course state with the integer code kept in state.
 */
package com.alvevel.spelling.gsonparsemodel

enum class CourseState(val state: Int) {
    COURSE_NOT_OPEN(99),
    COURSE_LOCKED(12),
    COURSE_CAN_VISIT(11);
}
