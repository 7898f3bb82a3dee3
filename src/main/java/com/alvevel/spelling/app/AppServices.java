/*
 * Serves as a static locator for the app's shared services, creating most of them lazily on first
 * request and caching them in static fields or in RuntimeMode. Loading the class runs the static
 * block, which ensures an account record exists, adds a chat filter that turns report-log push
 * messages into log flushes, and creates the main-thread Handler. The chat manager is the one
 * service with extra setup: its first request sets blocked ids, notification options and a notice
 * filter, then calls init with the shared account manager. Getters that return a library singleton
 * or call through AppController keep no state of their own.
 */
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

public class AppServices {

	static {
		// Same null check as getAccountManager, so whichever runs first creates the record and the
		// other reuses it.
		if (RuntimeMode.currentRecord == null) {
			RuntimeMode.currentRecord = AccountManager.getInstance(new DefaultAccountEnvironment());
		}

		ObserverRegistry.register(new Object(), new ObserverRegistry.Callback2() {
		});

		// Filter for dependable push messages: only kReportLog messages are accepted (returning
		// true), and every other type returns false.
		ChatManager.getInstance().addMessageFilter(ChatType.kDependablePushMessage, new ChatManager.MessageFilter() {

			@Override
			public boolean accept(ChatMessage2 messageItem) {
				boolean acceptable = false;
				if (messageItem.getMessageType() == MessageType.kReportLog) {
					acceptable = true;
					JSONObject jsonObject = messageItem.getContentJson();
					if (jsonObject != null) {
						// Missing fields default to 0. A source of 0 targets every app; otherwise
						// it must equal this app's type. For example, source 0 or a matching type
						// flushes the given log type, while any other source is still accepted but
						// flushes nothing.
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

		// Created here when the class loads, so getMainHandler returns a Handler bound to the main
		// looper whenever it can be called.
		if (AppServices.mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
	}


	public static AccountManager getAccountManager() {
		if (RuntimeMode.currentRecord == null) {
			RuntimeMode.currentRecord = AccountManager.getInstance(new DefaultAccountEnvironment());
		}
		// The cast relies on currentRecord holding an AccountManager; any other type would throw
		// ClassCastException here.
		return (AccountManager) RuntimeMode.currentRecord;
	}

	public static AccountService getAccountService() {
		return getAccountManager().getService();
	}

	public static DeviceInfo getDeviceInfo()
	{
		// The device info lives in RuntimeMode rather than in this class, and is built from the
		// Application that AppController returns at the time of the first call.
		if ( RuntimeMode.helper == null )
		{
			RuntimeMode.helper = new DeviceInfo(AppController.instance().getApplication());
		}

		return RuntimeMode.helper;
	}

	public static PathManager getPathManager()
	{
		if ( pathManager == null )
		{
			pathManager = PathManager.getInstance();
		}

		return pathManager;
	}

	public static SharedPreferences getSharedPreferences() {
		// Preferences come from DeviceInfo, so the first call here also creates the DeviceInfo.
		return getDeviceInfo().getPrefs();
	}

	public static NoticeManager getNoticeManager() {
		return NoticeManager.getInstance();
	}

	public static PictureCache getPictureCache() {
		if (pictureCache == null) {
			pictureCache = PictureCache.getInstance();
		}
		return pictureCache;
	}

	/**
	 * Not cached here; each call asks NetworkClient for its instance with the Application context.
	 */
	public static NetworkClient getNetworkClient() {
		return NetworkClient.getInstance(AppController.instance().getApplication());
	}

	public static ImageService getImageService(){
		return UniversalImageService.getInstance();
	}

	public static ReloadListener getReloadListener() {
		if (reloadListener == null) {
			reloadListener = new ReloadListener();
		}
		return reloadListener;
	}

	public static OnlineConfig getOnlineConfig() {
		if (onlineConfig == null) {
			onlineConfig = new OnlineConfig();
		}
		return onlineConfig;
	}

	public static MemberInfoManager getMemberInfoManager() {
		if (memberInfoManager == null) {
			memberInfoManager = MemberInfoManager.getInstance();
		}
		return memberInfoManager;
	}

	public static GroupManager getGroupManager() {
		if (groupManager == null) {
			groupManager = GroupManager.getInstance();
		}
		return groupManager;
	}

	public static ResourceDownloader getResourceDownloader() {
		if (resourceDownloader == null) {
			resourceDownloader = new ResourceDownloader();
		}
		return resourceDownloader;
	}

	public static ChatManager getChatManager() {
		// The setup below runs only on the first call; later calls return the cached manager
		// unchanged.
		if (chatManager == null) {
			chatManager = ChatManager.getInstance();
			List<Long> blockedIds = new ArrayList<>();
			final long kPrivateSystemQuestions = 4;
			blockedIds.add(kPrivateSystemQuestions);

			final long kServantId = 2001;
			blockedIds.add(kServantId);
			chatManager.addBlockedIds(blockedIds);
			chatManager.setGroupUnreadOnly(false);

			// Notification options use the app name as title, the app icon resource as type and
			// MainActivity as the class to open.
			ChatManager.ChatOption option = new ChatManager.ChatOption();
			option.title = AppController.instance().getApplication().getString(R.string.app_name);
			option.type = AppController.instance().appIconResId();
			option.targetClass = MainActivity.class;
			final List<MessageType> acceptablePushTypes = new ArrayList<>();
			NoticeManager.MessageFilter filter = new NoticeManager.MessageFilter() {

				@Override
				public boolean acceptType(MessageType type) {
					return acceptablePushTypes.contains(type);
				}

				@Override
				public boolean acceptMessage(ChatMessage2 messageItem, JSONObject contentJson) {
					// A message passes only if its type is in acceptablePushTypes, and types that
					// pass are accepted whatever their content.
					if (!acceptType(messageItem.getMessageType())) {
						return false;
					}

					if (messageItem.getMessageType() == MessageType.kGeneralComment) {
						contentJson.optInt("commenttype");
					}

					return true;
				}
			};

			// getAccountManager is passed in so the chat manager shares the same account record as the
			// rest of the app.
			chatManager.init(AppController.instance().getApplication(), getAccountManager(), option, filter);
		}
		return chatManager;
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

	public static CountryManager getCountryManager() {
		if (countryManager == null) {
			countryManager = new CountryManager();
		}

		return countryManager;
	}

	public static AppEditionChecker getAppConfig() {
		return AppController.instance().getAppConfig();
	}

	public static Handler getMainHandler() {
		return mainHandler;
	}

	private static PictureCache pictureCache;
	@SuppressLint("StaticFieldLeak")
	private static PathManager pathManager;
	private static ReloadListener reloadListener;
	private static OnlineConfig onlineConfig;
	private static MemberInfoManager memberInfoManager;
	private static GroupManager groupManager;
	private static ResourceDownloader resourceDownloader;
	@SuppressLint("StaticFieldLeak")
	private static ChatManager chatManager;
	// 分享管理器
	private static ShareController shareManager;
	// 第三方操作管理器
	private static ThirdPartLogin thirdPartyManager;
	private static CountryManager countryManager;

	private static Handler mainHandler;
}
