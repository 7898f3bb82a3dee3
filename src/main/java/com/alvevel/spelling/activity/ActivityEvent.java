/*
 * Enum with one constant, kDestroyAllActivities, usable as an event value.
 */
package com.alvevel.spelling.activity;

public enum ActivityEvent {
    kDestroyAllActivities // 在需要销毁所有Activity的地方发布此广播
}
