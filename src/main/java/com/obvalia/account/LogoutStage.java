package com.obvalia.account;

/**
 * 退出登录阶段
 */
public enum LogoutStage {
    /**
     * 之前准备退出登录
     */
    kBeforeLoggedOut,
    /**
     * 已经退出登录
     */
    kLoggedOut
}
