package com.alvevel.spelling.productaudioplay.model;

import android.support.annotation.IntRange;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 专辑类型
 */
@Retention(RetentionPolicy.SOURCE)
@IntRange
public @interface AlbumType {
}
