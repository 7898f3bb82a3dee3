package com.obvalia.account;

import android.support.annotation.NonNull;

import com.obvalia.utils.BaseRecord;

/**
 * 用户帐号管理器
 */
public abstract class AccountManager extends BaseRecord {

    /**
     * The single shared account. AccountManager.getInstance creates it, and
     * UserAccount.getInstance and getEnvironment read it back.
     */
    protected static UserAccount sessionHolder;

    /**
     * 帐号资料变化回调
     */
    public interface LogoutCallback {
        /**
         * 帐号资料变化回调
         */
        void onLogoutDone();
    }

    /**
     * 登出拦截器
     */
    public interface LogoutInterceptor {
        /**
         * @param callback 该拦截器处理逻辑完成后的回调
         */
        void onBeforeLogout(@NonNull UserAccount.CompletionCallback callback);
    }

    /**
     * 帐号变化监听
     */
    public interface AccountChangeListener {
        /**
         * 帐号变化回调
         */
        void onAccountChanged();
    }

    /**
     * 第一次调用才会执行賦值，其他情况直接返回
     */
    public static AccountManager getInstance(AccountEnvironment environment) {
        // Only the environment passed on the first call is used. Later arguments are ignored and
        // the existing account is returned.
        if (null == sessionHolder) {
            sessionHolder = new UserAccount(environment);
        }
        // Before the first call this field is null, so UserAccount.getInstance returns null and
        // UserAccount.getEnvironment throws.
        return sessionHolder;
    }

    /**
     * 获取Service
     *
     * @return会话管理器
     */
    public abstract AccountService getService();

    /**
     * 添加登出拦截器
     *
     * @param interceptor 拦截器
     */
    public abstract void addLogoutInterceptor(LogoutInterceptor interceptor);

    /**
     * 设置监听器
     *
     * @param changeListener 用户改变监听
     */
    public abstract void addAccountChangeListener(AccountChangeListener changeListener);

    /**
     * 使用保存的帐号重新登录，没有帐号时注册访客
     *
     * @param listener 登录监听
     */
    public abstract void refreshLogin(NonceLogin.LoginCallback listener);

    /**
     * 获取头像URL地址
     *
     * @return 头像URL地址
     */
    public abstract String getAvatar();

    /**
     * 获取用户名
     *
     * @return 用户名称
     */
    public abstract String getNickname();

    /**
     * 获取手机号码
     *
     * @return 手机号码
     */
    public abstract String getPhone();

    /**
     * 转换为JSON格式
     *
     * @return JSON格式数据
     */
    public abstract String toJson();

    /**
     * 是否是访客帐号
     *
     * @return 是否是访客
     */
    public abstract boolean isGuest();

    /**
     * 退出登录
     */
    public abstract void logout();

    /**
     * 获取是不是政府人员
     *
     * @return gov类型
     */
    public abstract int getGovType();

    /**
     * 重置登出状态
     */
    public abstract void resetLogoutState();

}
