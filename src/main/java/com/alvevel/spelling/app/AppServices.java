package com.alvevel.spelling.app;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import cn.cydevex.image.ImageService;
import cn.cydevex.image.UniversalImageService;
import cn.weldalor.chat.ChatManager;
import cn.weldalor.chat.ChatMessage2;
import cn.weldalor.chat.ChatType;
import cn.weldalor.chat.MemberInfoManager;
import cn.weldalor.chat.MessageType;
import cn.weldalor.chat.group.GroupManager;
import cn.weldalor.notice.NoticeManager;
import cn.weldalor.push.b.ObserverRegistry;

import com.alvevel.spelling.R;
import com.alvevel.spelling.account.ReloadListener;
import com.alvevel.spelling.activity.main.MainActivity;
import com.alvevel.spelling.settings.CountryManager;
import com.alvevel.spelling.settings.OnlineConfig;
import com.alvevel.spelling.settings.ResourceDownloader;
import com.alvevel.spelling.thirdpart.login.ThirdPartLogin;
import com.alvevel.spelling.thirdpart.share.ShareController;
import com.obvalia.account.AccountManager;
import com.obvalia.account.AccountService;
import com.obvalia.account.DefaultAccountEnvironment;
import com.obvalia.image.PictureCache;
import com.obvalia.log.LogManager;
import com.obvalia.network.NetworkClient;
import com.obvalia.utils.AppEditionChecker;
import com.obvalia.utils.PathManager;
import com.obvalia.utils.RuntimeMode;
import com.obvalia.utils.device.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Static access point for app-wide services, each created on first call and then reused.
 */
public class AppServices {

	static {
		// Shares the account record through RuntimeMode, so it must exist before the chat filter
		// below can be used.
		if (RuntimeMode.currentRecord == null) {
			RuntimeMode.currentRecord = AccountManager.getInstance(new DefaultAccountEnvironment());
		}

		ObserverRegistry.register(new Object(), new ObserverRegistry.Callback2() {
		});

		// Every kReportLog push is consumed here, even when its content is missing or meant for
		// another app. Other types return false.
		ChatManager.getInstance().addMessageFilter(ChatType.kDependablePushMessage, new ChatManager.MessageFilter() {

			@Override
			public boolean accept(ChatMessage2 messageItem) {
				boolean acceptable = false;
				if (messageItem.getMessageType() == MessageType.kReportLog) {
					acceptable = true;
					JSONObject jsonObject = messageItem.getContentJson();
					if (jsonObject != null) {
						// Source 0 means any app. Otherwise the log is flushed only when the
						// source matches this app's type.
						int logType = jsonObject.optInt("logtype", 0);
						int app = jsonObject.optInt("source", 0);
						if (app == 0 || app == AppController.appType()) {
							LogManager.getInstance().flush(logType);
						}
					}
				}

				return acceptable;
			}
		});

		// Created once on the main looper, so getMainHandler returns a main-thread handler once
		// the class is loaded.
		if (AppServices.mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
	}


	public static AccountManager getCoreApp() {
		// Same lazy setup as the static block, for callers that run before it has stored a record.
		if (RuntimeMode.currentRecord == null) {
			RuntimeMode.currentRecord = AccountManager.getInstance(new DefaultAccountEnvironment());
		}
		return (AccountManager) RuntimeMode.currentRecord;
	}

	public static AccountService getCoreFacade() {
		return getCoreApp().getService();
	}

	/**
	 * The DeviceInfo is kept in RuntimeMode.helper, so every reader of that field shares this
	 * instance.
	 */
	public static DeviceInfo getStorage()
	{
		if ( RuntimeMode.helper == null )
		{
			RuntimeMode.helper = new DeviceInfo(AppController.instance().getApplication());
		}

		return RuntimeMode.helper;
	}

	public static PathManager getPushHelper()
	{
		if ( pushHelper == null )
		{
			pushHelper = PathManager.getInstance();
		}

		return pushHelper;
	}

	/**
	 * Creates the DeviceInfo if needed before reading its preferences.
	 */
	public static SharedPreferences getSharedPreferences() {
		return getStorage().getPrefs();
	}

	public static NoticeManager getWeldalorManager() {
		return NoticeManager.getInstance();
	}

	public static PictureCache getXckjHelper() {
		if (xckjHelper == null) {
			xckjHelper = PictureCache.getInstance();
		}
		return xckjHelper;
	}

	public static NetworkClient getNetworkClient() {
		return NetworkClient.getInstance(AppController.instance().getApplication());
	}

	public static ImageService getCydevexHelper(){
		return UniversalImageService.getInstance();
	}

	public static ReloadListener getAccountManager() {
		if (accountManager == null) {
			accountManager = new ReloadListener();
		}
		return accountManager;
	}

	public static OnlineConfig getDataManager() {
		if (dataManager == null) {
			dataManager = new OnlineConfig();
		}
		return dataManager;
	}

	public static MemberInfoManager getWeldalorConfig() {
		if (weldalorConfig == null) {
			weldalorConfig = MemberInfoManager.getInstance();
		}
		return weldalorConfig;
	}

	public static GroupManager getGroupManager() {
		if (weldalorCache == null) {
			weldalorCache = GroupManager.getInstance();
		}
		return weldalorCache;
	}

	public static ResourceDownloader getResourceDownloader() {
		if (courseManager == null) {
			courseManager = new ResourceDownloader();
		}
		return courseManager;
	}

	/**
	 * Setup runs only on the first call. Later calls return the configured instance without
	 * calling init again.
	 */
	public static ChatManager getPushManager() {
		if (pushManager == null) {
			pushManager = ChatManager.getInstance();
			// Messages from these two ids are blocked for this chat manager.
			List<Long> blockedIds = new ArrayList<>();
			final long kPrivateSystemQuestions = 4;
			blockedIds.add(kPrivateSystemQuestions);

			final long kServantId = 2001;
			blockedIds.add(kServantId);
			pushManager.addBlockedIds(blockedIds);
			// Keeps group unread counts from being the only ones reported.
			pushManager.setGroupUnreadOnly(false);

			ChatManager.ChatOption option = new ChatManager.ChatOption();
			// Notification title, icon and tap target for chat pushes.
			option.title = AppController.instance().getApplication().getString(R.string.app_name);
			option.type = AppController.instance().appIconResId();
			option.targetClass = MainActivity.class;
			final List<MessageType> acceptablePushTypes = new ArrayList<>();
			// A push passes only when its type is in acceptablePushTypes.
			NoticeManager.MessageFilter filter = new NoticeManager.MessageFilter() {

				@Override
				public boolean acceptType(MessageType type) {
					return acceptablePushTypes.contains(type);
				}

				@Override
				public boolean acceptMessage(ChatMessage2 messageItem, JSONObject contentJson) {
					if (!acceptType(messageItem.getMessageType())) {
						return false;
					}

					if (messageItem.getMessageType() == MessageType.kGeneralComment) {
						contentJson.optInt("commenttype");
					}

					return true;
				}
			};

			// getCoreApp is passed in so the chat manager shares the same account record as the
			// rest of the app.
			pushManager.init(AppController.instance().getApplication(), getCoreApp(), option, filter);
		}
		return pushManager;
	}

	/**
	 * 获取分享管理器
	 * */
	public static ShareController getShareManager(){
		if (shareManager == null) {
			shareManager = new ShareController();
		}
		return shareManager;
	}

	/**
	 * 获取第三方登录管理器
	 */
	public static ThirdPartLogin getThirdPartyManager(){
		if (thirdPartyManager == null){
			thirdPartyManager = new ThirdPartLogin();
		}
		return thirdPartyManager;
	}

	public static CountryManager getCacheManager() {
		if (cacheManager == null) {
			cacheManager = new CountryManager();
		}

		return cacheManager;
	}

	public static AppEditionChecker getAppConfig2() {
		return AppController.instance().getAppConfig();
	}

	/**
	 * Non-null once the static block has run.
	 */
	public static Handler getMainHandler() {
		return mainHandler;
	}

	private static PictureCache xckjHelper;
	@SuppressLint("StaticFieldLeak")
	private static PathManager pushHelper;
	private static ReloadListener accountManager;
	private static OnlineConfig dataManager;
	private static MemberInfoManager weldalorConfig;
	private static GroupManager weldalorCache;
	private static ResourceDownloader courseManager;
	@SuppressLint("StaticFieldLeak")
	private static ChatManager pushManager;
	// 分享管理器
	private static ShareController shareManager;
	// 第三方操作管理器
	private static ThirdPartLogin thirdPartyManager;
	private static CountryManager cacheManager;

	private static Handler mainHandler;
}
