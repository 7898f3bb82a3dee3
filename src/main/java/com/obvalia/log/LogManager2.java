/*
 * Samples log calls, turns them into LogItems stamped with app, device and network fields, and
 * buffers them in file-backed LogStores keyed by a strategy number. Only the store for strategy 1
 * is uploaded, through the LogDispatcher, and entries reach it from stores 0 and 2 through flush,
 * flushIfNeeded or consolidate. Every store read, write and merge here runs on one single-thread
 * executor, which keeps those file operations in order. The main-thread Handler only supplies the
 * 30-second delay before an upload. Most state is static and shared by all instances, and each
 * constructor overwrites the context, dispatcher and handler.
 */
package com.obvalia.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.obvalia.utils.AppInfoUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 日志管理器（对外接口类）
 */
public class LogManager2 {

	public static Context appContext;
	public static ExecutorService executor = Executors.newSingleThreadExecutor();
	public static String appVersion = null;
	public int appId;
	public volatile LogConfig config;
	public File logDir;
	public volatile Map<String, Object> extras;
	public static LogDispatcher dispatcher;

	/**
	 * Created lazily by getLogStore and shared across instances, so the first instance to ask for
	 * a strategy fixes that store's file path and maxSize.
	 */
	private static HashMap<Integer, LogStore> logStores;

	private static Handler mainHandler;
	public static String osVersion=null;
	/**
	 * scheduled marks a pending delayed upload and uploading a dispatch in flight; either one
	 * turns scheduleFlush into a no-op.
	 */
	private static volatile boolean scheduled=false;
	private static final Random random = new Random();
	
	private static long lastIdTime=0;

	public interface LogDispatcher {
		public void dispatch(int appId, List<LogItem> items, LogReporter.ResultCallback callback);
	}

	public LogManager2(Context context, int appId, LogConfig logConfig,
                       File logDir, LogDispatcher dispatcher2) {

		LogManager2.appContext = context.getApplicationContext();

		this.appId = appId;
		this.config = logConfig;
		this.logDir = logDir;

		if (!this.logDir.exists()) {
			this.logDir.mkdir();
		}

		LogManager2.dispatcher = dispatcher2;
		
		mainHandler=new Handler(Looper.getMainLooper());
		
		initVersion(context);
	}

	private static void initVersion(Context context) {
		if (appVersion == null) {
			appVersion = AppInfoUtils.getVersionName(context);
			osVersion = String.valueOf(Build.VERSION.SDK_INT);
		}
	}
	
	public void setExtras(Map<String,Object> extras) {
		this.extras=extras;
	}

	public void setConfig(LogConfig config) {
		this.config = config;
	}

	public void log(final int logType, final String content) {

		boolean success = false;
		// r runs 0..99 and the entry is kept when r < rate, so a rate of 30 keeps about 30 calls
		// in 100, 100 or more keeps every call, and 0 or less drops all.
		int r = random.nextInt(100);
		if (r < config.getRate()) {
			success = true;
		}

		if (!success) {
			
			return;
		}
		
		Runnable task = new Runnable() {

			public void run() {
				LogItem item = createLogEntry(appContext, appId, logType, content, extras);
				int strategy = config.getStrategy();
				// Flushing before the append first gathers entries left in the other stores into
				// this strategy's store; for strategy 1 that happens only when the network is
				// allowed.
				flush(strategy);
				LogStore store = getLogStore(strategy);
				store.append(item);
				
				if (strategy == 1) {  // 立即发送
					scheduleFlush();
				}
			}
		};

		executor.execute(task);
	}
	
	private void flush(int strategy) {
		// Strategy 0 folds store 2 into store 0; strategy 1 folds stores 0 and 2 into store 1,
		// gated by isNetworkAllowed; any other strategy moves nothing.
		switch (strategy) {
        case 0: { // 延后发送
            LogStore store0 = getLogStore(0);
            LogStore store2 = getLogStore(2);

            store0.mergeFrom(store2);
            break;
        }

        case 1: { // 立即发送
            LogStore storeA = getLogStore(1);
            LogStore storeB = getLogStore(0);
            LogStore storeC = getLogStore(2);

            if (isNetworkAllowed(appContext, config)) {
				storeA.mergeFrom(storeB);
				storeA.mergeFrom(storeC);
			}
            
			break;
        }

        default:
            break;
		}
	}
	
	public static void scheduleFlush() {
		// mainHandler is only set in the constructor, so an instance must exist before this is
		// called.
		if (uploading || scheduled) return;
		
		scheduled=true;
		Runnable task = new Runnable() {
			public void run() {
				// The delayed task hops back onto the executor so the upload's file reads run on
				// the same thread as appends; scheduled is cleared first so a later call can book
				// the next round.
				executor.execute(new Runnable() {
					@Override
					public void run() {
						scheduled=false;
						uploadLogs();
					}
				});
			}
		};
		
		mainHandler.postDelayed(task, 30000);
	}

	private static volatile boolean uploading=false;
	private static void uploadLogs() {
		if (uploading) return;
		
		uploading=true;
		final LogStore store = logStores.get(1);
		// Reads at most 10240 entries from the start of the file per dispatch; a closed store
		// (null) and an empty list both end the round at once.
		final List<LogItem> items = store.readFirstLogs(10240);
		if (items == null || items.size() == 0) {
			uploading=false;

		} else {
			dispatcher.dispatch(0, items, new LogReporter.ResultCallback() {
				@Override
				public void onSuccess(List<LogConfig> configs,
						Map<String, Object> result) {
					
					// Removal runs on the executor so it does not interleave with appends, and the
					// rescheduled flush picks up whatever remains, such as entries beyond the
					// first 10240.
					executor.execute(new Runnable() {
						public void run() {
							uploading=false;
							
							store.removeFirstLogs(items.size());
							scheduleFlush();  // 尝试再发一次
						}
					});
				}

				@Override
				public void onError(String errorMessage) {
					// On error the entries stay in the file and nothing is rescheduled here; a
					// later scheduleFlush retries them.
					uploading=false;
				}
			});
		}
	}

	public void flushIfNeeded() {
			Runnable task = new Runnable() {
				public void run() {

					flush(config.getStrategy());

					LogStore store0 = getLogStore(0);

					long oldestLogTime = store0.getOldestLogTime();
					long store0Size = store0.getFileSize();

					LogStore storeR = getLogStore(1);

					long storeRSize = storeR.getFileSize();

					if (store0Size != 0 || storeRSize != 0) {

						long currentTimeMillis = System.currentTimeMillis();
						// Store 0 moves into store 1 only if its oldest entry is older than
						// reportDelay seconds or its file exceeds reportSize bytes, and the
						// network is allowed; for example, with reportDelay 60 an oldest entry
						// written 61000 ms ago qualifies. No upload starts here.
						if ((oldestLogTime != 0 && currentTimeMillis - oldestLogTime > config.getReportDelay() * 1000L)
								|| store0Size > config.getReportSize()) {

							if (isNetworkAllowed(appContext, config)) {
								storeR.mergeFrom(store0);
							}
						}
					}
				}
			};

			executor.execute(task);
	}

	/**
	 * Unlike flushIfNeeded, moves stores 0 and 2 into store 1 without checking the network and
	 * uploads at once instead of after the 30-second delay.
	 */
	void consolidate() {
		Runnable task = new Runnable() {
			public void run() {
				LogStore store1 = getLogStore(1);
				LogStore store0 = getLogStore(0);
				LogStore store2 = getLogStore(2);

				store1.mergeFrom(store0);
				store1.mergeFrom(store2);
				
				uploadLogs();
			}
		};

		executor.execute(task);
	}
	
	private LogStore getLogStore(int strategy) {
		if (logStores == null) {
			logStores = new HashMap<Integer, LogStore>();
		}
		LogStore logStore = logStores.get(strategy);
		if (logStore == null) {
			File storeFile = null;
			// Store 1 lives in an "immediate" folder that sits next to logDir, for example
			// .../logs gives .../immediate/1, while other strategies use .../logs/0 or .../logs/2.
			if (strategy == 1) {
				File dir = logDir.getParentFile();
				File subDir=new File(dir, "immediate");
				if (!subDir.exists()) subDir.mkdirs();

				storeFile = new File(subDir, String.valueOf(strategy));
			} else {
				storeFile = new File(logDir, String.valueOf(strategy));
			}
			
			LogConfig config = this.config;
			logStore = new LogStore(storeFile);
			// maxSize comes from the config current when the store is created; a later setConfig
			// does not change it for stores already made.
			logStore.setMaxSize(config.getSaveSize());
			logStores.put(strategy, logStore);
		}
		return logStore;
	}

	private static boolean isNetworkAllowed(Context context, LogConfig config) {
		boolean allowed = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			int type = networkInfo.getType();
			// netControl bit 1 allows mobile and bit 2 allows Wi-Fi, so 3 allows both; other
			// connection types and having no connected network are never allowed.
			int netControl = config.getNetControl();
			switch (type) {
			case ConnectivityManager.TYPE_MOBILE: {
				if ((netControl & 1) > 0) {
					allowed = true;
				}
				break;
			}

			case ConnectivityManager.TYPE_WIFI: {
				if ((netControl & 2) > 0) {
					allowed = true;
				}
				break;
			}

			default:
				break;
			}
		}

		return allowed;
	}

	private static final LogItem createLogEntry(Context context, int appId, int logType, String content, Map<String,Object> extras) {
		LogItem item = new LogItem();
		item.setId(String.valueOf(nextId()));
		item.setClientTs(System.currentTimeMillis());
		item.put("uid",extras.get("uid"));
		item.put("did", extras.get("did"));
		item.put("localip", extras.get("localip"));
		
		item.put("appver", appVersion);
		item.put("buildver", appVersion);
		item.put("pf", 0);
		item.put("osver", osVersion);
		item.put("model", Build.MODEL);

		item.put("logtype", appId);
		item.put("subtype", logType);
		item.put("nettype", getNetworkType3(context));
		item.put("content", content);

		return item;
	}

	public static String getNetworkType3(Context context) {
		String type;
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected()) {
        	type="unreachable";
        	
        } else {
        	switch (netInfo.getType()) {
	            case ConnectivityManager.TYPE_MOBILE: // mobile NET
	            	type=getMobileNetworkType(context);
	                break;
	                
	            case ConnectivityManager.TYPE_WIFI: // wifi NET
	            	type="wifi";
	                break;
	                
	            default:
	            	type="unknown";
	            	break;
	        }
        }

		return type;
	}
	
	private static String getMobileNetworkType(Context context) {
		String type;
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		switch (manager.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_UMTS:
			type = "umts";
			break;

		case TelephonyManager.NETWORK_TYPE_GPRS:
			type = "gprs";
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			type = "ehrpd";
			break;

		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			type = "unknown";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			type = "edge";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			type = "cdma";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			type = "cdmaevdoreva";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			type = "cdma1x";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			type = "hsdpa";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			type = "hsupa";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			type = "hspa";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			type = "iden";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			type = "cdmaevdorevb";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			type = "lte";
			break;	
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			type = "hspap";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			type = "cdmaevdorev0";
			break;
			
		default:
			type = "unknown";
			break;
		}
		return type;
	}

	// 毫秒时间左移10位，同一毫秒内递增
	public static final synchronized long nextId() {
		long time=System.currentTimeMillis();
		// Example: at 1000 ms the first call returns 1024000 and a second in the same ms returns
		// 1024001. Times not ahead of lastIdTime >>> 10, after 1024 calls in one ms or a clock
		// step back, keep incrementing, so successive ids always rise strictly.
		if (time > lastIdTime >>> 10) {
			time <<= 10;
			lastIdTime = time;
		} else {
			lastIdTime += 1;
		}

		return lastIdTime;
	}
}
