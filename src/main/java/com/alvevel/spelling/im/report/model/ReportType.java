/*
 * Marks int parameters that carry a report type; kept only in source.
 */
package com.alvevel.spelling.im.report.model;

import android.support.annotation.IntRange;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntRange
@Retention(RetentionPolicy.SOURCE)
public @interface ReportType {
}
