/*
 * Keeps the signed-in user's latest UserProfile in a singleton created on first request and tells
 * registered listeners when a new profile arrives. It listens to the account manager: each
 * onComplete for a non-guest account triggers fetchUserInfo. A successful fetch replaces userInfo
 * and notifies listeners, while a failure is ignored and the old profile stays.
 */
package com.alvevel.spelling.user;

import com.alvevel.spelling.app.AppServices;
import com.obvalia.account.AccountManager;
import com.obvalia.utils.BaseRecord;

import java.util.ArrayList;

/**
 * 用户信息管理器 —— 缓存当前用户的档案信息
 */
public class UserInfoManager implements BaseRecord.RecordListener {
    private static UserInfoManager instance;

    private final AccountManager accountManager;
    private UserProfile userInfo;
    private final ArrayList<UserInfoListener> listeners = new ArrayList<>();

    /**
     * Registering with the account manager in the constructor means that creating the instance is
     * what starts the refresh on account updates.
     */
    private UserInfoManager() {
        AccountManager account = AppServices.getAccountManager();
        account.addRecordListener(this);
        accountManager = account;
    }

    public static UserInfoManager getInstance() {
        if (instance == null) {
            instance = new UserInfoManager();
        }
        return instance;
    }

    /**
     * Null until the first successful fetch.
     */
    public UserProfile getUserInfo() {
        return userInfo;
    }

    public boolean isLoading() {
        return false;
    }

    public void fetchUserInfo() {
        ProfileFetcher.fetch(accountManager.getUserId(), new ProfileFetcher.FetchCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                userInfo = profile;
                notifyListeners();
            }

            @Override
            public void onFailure(String msg) {
            }
        });
    }

    /**
     * Duplicates are not filtered, so a listener added twice is notified twice, and each
     * removeListener call drops only one entry.
     */
    public void addListener(UserInfoListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UserInfoListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (UserInfoListener listener : listeners) {
            listener.onUserInfoReady();
        }
    }

    // 账号信息更新后，非游客时重新获取档案
    @Override
    public void onComplete() {
        if (!accountManager.isGuest()) {
            fetchUserInfo();
        }
    }

    public interface UserInfoListener {
        void onUserInfoReady();
    }
}
