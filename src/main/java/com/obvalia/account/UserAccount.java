/*
 * Holds the signed-in or guest account as the process-wide instance, kept as one JSON string under
 * "AccountData" in the environment's preferences: read once at construction and rewritten by
 * saveAccount. Login results, profile data from the server and setters change the fields and
 * notify profile listeners, account-change listeners, or both. Logout first runs every registered
 * interceptor in turn, then resets to a guest, saves, registers a new guest and posts LogoutStage
 * events around the reset. Auth-failure events from the event bus trigger a throttled
 * refreshLogin.
 */
package com.obvalia.account;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import com.obvalia.account.onekey.OneKeyLogin;
import com.obvalia.image.Picture;
import com.obvalia.network.NetworkEvent;
import com.obvalia.utils.EnumHolder;
import com.obvalia.utils.Logger;

/**
 * 用户帐号
 */
public class UserAccount extends AccountManager {

    private String password;
    private String username;
    private long birthday;
    private String avatarUrl;
    private String token;
    private String phone;
    private String signature;
    private String audioUrl;
    private String loginIdentify;
    private int audioDuration;
    private int gender;
    private int govType;
    private String englishName;
    private long userId;
    private long lastAuthFailTime;
    private boolean guest = true;
    private boolean logoutPending;
    private String logoutReason;

    private int category;
    /**
     * Copy-on-write sets let listeners be added while a notification loop iterates, because
     * iteration walks a snapshot.
     */
    private final CopyOnWriteArraySet<RecordListener> profileListeners = new CopyOnWriteArraySet();
    private final CopyOnWriteArraySet<AccountChangeListener> accountListeners = new CopyOnWriteArraySet();
    private final CopyOnWriteArraySet<LogoutInterceptor> logoutInterceptors = new CopyOnWriteArraySet();
    private final CopyOnWriteArraySet<LogoutCallback> logoutCallbacks = new CopyOnWriteArraySet();
    private AccountEnvironment environment;
    private DefaultAccountService session;

    /**
     * Fields are loaded from preferences before the event bus registration, so they are in place
     * before any auth-failure event can reach onEventMainThread.
     */
    public UserAccount(AccountEnvironment environment) {
        this.environment = environment;
        session = new DefaultAccountService();
        loadFromPrefs();
        EventBus.getDefault().register(this);
    }

    /**
     * Returns null until AccountManager.getInstance has created the instance; getEnvironment needs
     * that call to have happened first.
     */
    public static UserAccount getInstance() {
        return sessionHolder;
    }

    public static AccountEnvironment getEnvironment() {
        return sessionHolder.environment;
    }

    /**
     * 加载以前存过的资料
     */
    private void loadFromPrefs() {
        SharedPreferences prefs = environment.getPreferences();
        String accountData = prefs.getString("AccountData", null);
        // With nothing stored the defaults remain: guest is true, userId is 0, so refreshLogin
        // will register a guest.
        if (null == accountData) return;
        try {
            JSONObject info = new JSONObject(accountData);
            userId = info.optLong("uid");
            password = info.optString("pw");
            username = info.optString("un");
            birthday = info.optLong("birthday");
            // Token, login identity, phone and audio URL fall back to null when missing, while the
            // other strings fall back to the empty string that optString returns by default.
            token = info.optString("tk", null);
            loginIdentify = info.optString("login_identify", null);
            phone = info.optString("ph", null);
            avatarUrl = info.optString("avatar");
            signature = info.optString("sign");
            englishName = info.optString("enname");
            audioUrl = info.optString("audio", null);
            audioDuration = info.optInt("audio_du");
            gender = info.optInt("gender", 0);
            govType = info.optInt("gov", 0);
            guest = info.optBoolean("guest", true);
            category = info.optInt("cate", 1);
        } catch (JSONException ex) {
        }
    }

    public void saveAccount() {
        SharedPreferences.Editor editor = environment.getPreferences().edit();
        editor.putString("AccountData", toJson());
        editor.commit();
    }

    public void updateAccount(boolean guest, long userId, String password, String token) {
        // The comparison uses the old values, so it must come before the assignments. Switching
        // from guest 0 to user 1234 fires both notifications; a new token for the same user fires
        // only the account-changed one.
        boolean userChanged = (this.userId != userId) || (this.guest != guest);
        this.guest = guest;
        this.userId = userId;
        this.password = password;
        this.token = token;
        if (userChanged) {
            notifyUserChanged();
        }
        notifyAccountChanged();
    }

    public void saveLastLoginType(int type) {
        environment.getPreferences().edit().putInt("last_login_type", type).commit();
    }

    public AccountService getService() {
        return session;
    }

    public Picture getAvatarTask() {
        return environment.getAvatarCache(gender, avatarUrl);
    }

    public String getAvatar() {
        return avatarUrl;
    }

    @Override
    public String getName() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        notifyAccountChanged();
    }

    public String getNickname() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
        notifyProfileChanged();
    }

    public String toJson() {
        JSONObject userData = new JSONObject();
        try {
            userData.put("uid", userId);
            userData.put("pw", password);
            userData.put("un", username);
            userData.put("birthday", birthday);
            userData.put("tk", token);
            userData.put("login_identify", loginIdentify);
            // An empty phone is left out, so after saving and reloading it reads back as null.
            if(!TextUtils.isEmpty(phone)) {
                userData.put("ph", phone);
            }
            userData.put("avatar", avatarUrl);
            userData.put("sign", signature);
            userData.put("audio", audioUrl);
            userData.put("audio_du", audioDuration);
            userData.put("gender", gender);
            userData.put("guest", guest);
            userData.put("gov", govType);
            userData.put("enname", englishName);
            userData.put("cate", category);
        } catch (JSONException ex) {
        }
        return userData.toString();
    }

    @SuppressLint("WrongConstant")
    @Override
    public int getGovType() {
        // Only the low 8 bits are returned, e.g. a stored 257 gives 1.
        return govType & 0xff;
    }

    @Override
    public long getUserId() {
        return userId;
    }


    public void updateFromJson(JSONObject user2) {
        // Login identity and phone keep their current values when the keys are absent. Without
        // member_info the method returns early, so profile listeners are not notified even if
        // those two changed.
        loginIdentify = user2.optString("loginident", loginIdentify);
        phone = user2.optString("phone", phone);
        JSONObject user = user2.optJSONObject("member_info");
        if (null == user) return;
        // Profile fields are overwritten with optString and optInt defaults when keys are missing,
        // except gov, which keeps its current value, and cate, which falls back to 1.
        username = user.optString("name");
        englishName = user.optString("enname");
        birthday = user.optLong("birthday");
        avatarUrl = user.optString("avatar");
        signature = user.optString("sign");
        gender = user.optInt("gender");
        govType = user.optInt("gov", govType);
        audioUrl = user.optString("audiobrief", null);
        audioDuration = user.optInt("audiolength");
        category = user.optInt("cate", 1);
        notifyProfileChanged();
    }

    public boolean isGuest() {
        return guest;
    }

    @Override
    public int getLength() {
        return category;
    }

    @Override
    public void logout() {
        logoutInternal(false, null);
    }

    @Override
    public void resetLogoutState() {
        logoutReason = null;
        logoutPending = false;
    }

    void logoutInternal(
            boolean fromEscape,
            final String reason) {
        // A copy is used because runLogoutInterceptors removes each interceptor once it completes,
        // leaving the registered set intact for the next logout.
        CopyOnWriteArraySet<LogoutInterceptor> interceptors =
                new CopyOnWriteArraySet<>(logoutInterceptors);
        runLogoutInterceptors(interceptors, new CompletionCallback() {
            @Override
            public void onComplete() {
                EventBus eventBus = EventBus.getDefault();
                // kBeforeLoggedOut goes out while the old account data is still present;
                // kLoggedOut is posted only after the reset, the save and the guest registration
                // request.
                eventBus.post(new EnumHolder(LogoutStage.kBeforeLoggedOut));
                // Makes a guest with user id 0 and no password or token; for a non-guest this
                // fires both user-changed and account-changed notifications before the profile
                // fields below are cleared.
                updateAccount(true, 0, null, null);
                avatarUrl = null;
                loginIdentify = null;
                birthday = 0;
                category = 1;
                saveAccount();
                notifyProfileChanged();
                session.registerGuest(null);
                // These values stay until resetLogoutState clears them.
                logoutPending = fromEscape;
                logoutReason = reason;
                eventBus.post(new EnumHolder(LogoutStage.kLoggedOut));

                OneKeyLogin.preLogin();
            }
        });

    }

    public void refreshLogin(NonceLogin.LoginCallback listener) {
        // A userId of 0 means no stored account, so a guest is registered, and the listener gets
        // its result.
        if(0 == userId) {
            session.registerGuest(listener == null ? null : listener::onResult);
        }
        else {
            // Guest accounts rebind by id and password only, without a login identity.
            String loginIdent = guest? null: loginIdentify;
            session.bindAccount(userId, password, loginIdent, listener);
        }
    }

    @Override
    public void addRecordListener(RecordListener listener) {
        profileListeners.add(listener);
    }

    public void addAccountChangeListener(AccountChangeListener listener) {
        accountListeners.add(listener);
    }

    public void addLogoutInterceptor(LogoutInterceptor interceptor) {
        logoutInterceptors.add(interceptor);
    }


    private void notifyUserChanged() {
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one; unlike notifyProfileChanged, listeners run later rather than during
        // updateAccount.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                for (RecordListener listener : profileListeners) {
                    listener.onComplete();
                }
            }
        });

    }

    private void notifyAccountChanged() {
        for (AccountChangeListener listener : accountListeners) {
            listener.onAccountChanged();
        }
    }

    /**
     * 依次执行拦截器，全部完成后回调
     */
    private void runLogoutInterceptors(
            @NonNull final CopyOnWriteArraySet<LogoutInterceptor> interceptors,
            @NonNull final CompletionCallback callback) {
        // Runs one interceptor and recurses from its completion callback after removing it. With
        // interceptors A and B: A runs, completes and is removed, B runs, completes and is
        // removed, then the final callback fires. If an interceptor never completes, logout does
        // not continue.
        Iterator<LogoutInterceptor> iterator = interceptors.iterator();
        if (iterator.hasNext()) {
            final LogoutInterceptor interceptor = iterator.next();
            interceptor.onBeforeLogout(new CompletionCallback() {
                @Override
                public void onComplete() {
                    interceptors.remove(interceptor);
                    runLogoutInterceptors(interceptors, callback);
                }
            });
        } else {
            callback.onComplete();
        }
    }

    private void notifyProfileChanged() {
        for (RecordListener listener : profileListeners) {
            listener.onComplete();
        }
    }

    public void onEventMainThread(EnumHolder evt) {
        if (NetworkEvent.kEventAuthFail == evt.getType()) {
            Logger.warn("onEventAuthFail userId: " + userId);
            long time = SystemClock.elapsedRealtime();
            // Re-login runs at most once per 60000 ms of elapsed realtime: after a refresh at
            // 100000 ms, a failure at 130000 is ignored and one at 170000 triggers another, since
            // 160000 < 170000.
            if (lastAuthFailTime + 60 * 1000 < time) {
                lastAuthFailTime = time;
                refreshLogin(null);
            }
        }

    }

    public interface CompletionCallback {
        void onComplete();
    }

}
