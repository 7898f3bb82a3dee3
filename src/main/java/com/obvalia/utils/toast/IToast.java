package com.obvalia.utils.toast;

/**
 * Setters return an IToast so calls can be chained before show().
 */
public interface IToast {

    IToast setGravity(int gravity, int xOffset, int yOffset);

    /**
     * 设置显示时长
     *
     * @param duration 时长
     * @return IToast
     */
    IToast setDuration(long duration);

    /**
     * 展示Toast
     */

    void show();
}
