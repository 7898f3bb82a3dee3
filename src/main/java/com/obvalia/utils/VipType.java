/*
 * Source-only int annotation for lint, whose IntRange sets no bounds of its own.
 */
package com.obvalia.utils;

import android.support.annotation.IntRange;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntRange
@Retention(RetentionPolicy.SOURCE)
public @interface VipType {
}
